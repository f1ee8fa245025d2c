/*
 * Receives Firebase Cloud Messaging events. New push tokens are stored through SessionManager.
 * Each incoming message yields a navigation target, a sender and a text, which
 * GooseNotificationManager turns into a notification.
 */
package com.meltanex.app.notifications

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.meltanex.app.data.local.SessionManager

class GooseFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        SessionManager(applicationContext).savePushToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        GooseNotificationManager.ensureMessageChannel(applicationContext)

        val target = NotificationNavigationTarget.fromMessageData(message.data)
        // Sender falls back through fromNickname, from, channelHandle and then the notification
        // title; if all are null, the message is dropped without a notification.
        val senderNickname = message.data["fromNickname"]
            ?: message.data["from"]
            ?: message.data["channelHandle"]
            ?: message.notification?.title
            ?: return
        // Text comes from the data payload first, then from the notification body; with neither,
        // nothing is shown.
        val messageText = message.data["text"]
            ?: message.notification?.body
            ?: return

        GooseNotificationManager.showIncomingMessageNotification(
            context = applicationContext,
            senderNickname = senderNickname,
            messageText = messageText,
            target = target,
        )
    }
}
