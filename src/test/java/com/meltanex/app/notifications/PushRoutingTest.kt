/*
 * Checks how push data becomes a navigation target and how the session stores the push token. A
 * channel_post push targets its trimmed channel handle and yields nothing without one, while other
 * pushes target fromNickname unless it is blank. A target written into an intent takes precedence
 * over a raw fromNickname extra, which is used only when no target was written. Saved tokens are
 * trimmed, blank ones are ignored, and a listener hears saves only while it is registered.
 */
package com.meltanex.app.notifications

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.meltanex.app.data.local.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushRoutingTest {
    @Test
    fun pushDataBecomesATargetThatSurvivesTheIntent() {
        val channel = NotificationNavigationTarget.fromMessageData(mapOf("type" to "channel_post", "channelHandle" to " &news ", "fromNickname" to "@bob"))!!
        assertEquals(NotificationNavigationTarget.TYPE_CHANNEL to "&news", channel.type to channel.value)
        assertEquals("@bob", NotificationNavigationTarget.fromMessageData(mapOf("fromNickname" to "@bob", "from" to "x"))!!.value)
        // A channel post without channelHandle does not fall back to fromNickname.
        assertNull(NotificationNavigationTarget.fromMessageData(mapOf("type" to "channel_post", "fromNickname" to "@bob")))
        assertNull(NotificationNavigationTarget.fromMessageData(mapOf("fromNickname" to "  ")))

        val intent = Intent().putExtra("fromNickname", "@raw")
        channel.putInto(intent)
        val read = NotificationNavigationTarget.fromIntent(intent)!!
        assertEquals(channel.type to channel.value, read.type to read.value)
        assertEquals("@raw", NotificationNavigationTarget.fromIntent(Intent().putExtra("fromNickname", "@raw"))!!.value)
    }

    @Test
    fun pushTokenIsTrimmedBlankIgnoredAndListenerCalled() {
        val session = SessionManager(ApplicationProvider.getApplicationContext())
        val seen = mutableListOf<String?>()
        val listener = session.registerPushTokenListener { seen += it }
        // Stored as tok-1. The blank save that follows neither replaces it nor reaches the
        // listener.
        session.savePushToken("  tok-1 ")
        session.savePushToken("   ")
        assertEquals("tok-1", session.getPushToken())
        assertEquals(listOf<String?>("tok-1"), seen)
        session.unregisterPushTokenListener(listener)
        session.savePushToken("tok-2")
        assertEquals(listOf<String?>("tok-1"), seen)
    }
}
