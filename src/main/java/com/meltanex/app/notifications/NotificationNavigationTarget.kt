/*
 * Describes where a tapped notification should lead: a chat or a channel plus its identifier.
 * Targets are parsed from FCM data maps or from a launch Intent, and putInto writes them back into
 * an Intent. All parsing ends in fromTypeAndValue, which trims its inputs and rejects blank values
 * and unknown types.
 */
package com.meltanex.app.notifications

import android.content.Intent

/**
 * eventId defaults to the creation time, so two targets with equal type and value are usually
 * unequal objects. putInto does not write it into the Intent.
 */
data class NotificationNavigationTarget(
    val type: String,
    val value: String,
    val eventId: Long = System.nanoTime(),
) {
    fun putInto(intent: Intent) {
        intent.putExtra(EXTRA_TARGET_TYPE, type)
        intent.putExtra(EXTRA_TARGET_VALUE, value)
    }

    /**
     * Excludes eventId, so the same chat or channel always maps to the same PendingIntent request
     * code.
     */
    val requestCode: Int
        get() = "$type:$value".hashCode()

    companion object {
        const val TYPE_CHAT = "chat"
        const val TYPE_CHANNEL = "channel"

        fun fromIntent(intent: Intent?): NotificationNavigationTarget? {
            if (intent == null) return null
            fromTypeAndValue(
                type = intent.getStringExtra(EXTRA_TARGET_TYPE),
                value = intent.getStringExtra(EXTRA_TARGET_VALUE),
            )?.let { return it }

            // An Intent without the explicit target extras is read again using the raw message
            // keys (type, channelHandle, fromNickname, from).
            return fromMessageData { key -> intent.getStringExtra(key) }
        }

        fun fromMessageData(data: Map<String, String>): NotificationNavigationTarget? {
            return fromMessageData { key -> data[key] }
        }

        private fun fromMessageData(valueForKey: (String) -> String?): NotificationNavigationTarget? {
            val messageType = valueForKey("type").orEmpty()
            // Channel posts route by channelHandle. Everything else is a chat keyed by
            // fromNickname, then from when fromNickname is missing or blank.
            if (messageType == "channel_post") {
                return fromTypeAndValue(
                    type = TYPE_CHANNEL,
                    value = valueForKey("channelHandle"),
                )
            }

            return fromTypeAndValue(
                type = TYPE_CHAT,
                value = valueForKey("fromNickname")?.takeIf { it.isNotBlank() } ?: valueForKey("from"),
            )
        }

        private fun fromTypeAndValue(type: String?, value: String?): NotificationNavigationTarget? {
            val normalizedType = type?.trim().orEmpty()
            val normalizedValue = value?.trim().orEmpty()
            // Values are trimmed first, so whitespace-only values give null. For example, type "
            // chat " and value " bob " become chat and bob.
            if (normalizedValue.isEmpty()) return null
            return when (normalizedType) {
                TYPE_CHAT -> NotificationNavigationTarget(TYPE_CHAT, normalizedValue)
                TYPE_CHANNEL -> NotificationNavigationTarget(TYPE_CHANNEL, normalizedValue)
                else -> null
            }
        }

        private const val EXTRA_TARGET_TYPE = "com.meltanex.app.extra.NOTIFICATION_TARGET_TYPE"
        private const val EXTRA_TARGET_VALUE = "com.meltanex.app.extra.NOTIFICATION_TARGET_VALUE"
    }
}
