/*
 * Robolectric Compose tests for the settings screens and for notifications. Some tests check
 * server state after an action in the UI, such as invites, auto-delete, or the FCM token passed to
 * GooseFirebaseMessagingService. Others post notifications, either from a message that arrives
 * while the app is in the background or from a RemoteMessage given straight to the service. The
 * push tests then launch MainActivity with the notification's saved intent and check which screen
 * opens.
 */
package com.meltanex.app.ui

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Lifecycle
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.meltanex.app.MainActivity
import com.meltanex.app.data.local.SessionManager
import com.meltanex.app.notifications.GooseFirebaseMessagingService
import com.meltanex.app.testing.Peer
import com.meltanex.app.testing.awaitText
import com.meltanex.app.testing.awaitTrue
import com.meltanex.app.testing.launchSignedIn
import com.meltanex.app.testing.startStubServer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsAndPushTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = startStubServer()
    /**
     * The same Application context is used for permissions, the notification manager and
     * SessionManager.
     */
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun stop() = server.close()

    private fun bobInSettings() {
        // Bob's Peer client is closed before the app signs in as bob.
        Peer.account("bob").client.close()
        compose.launchSignedIn("bob")
        compose.onNodeWithText("Настройки").performClick()
    }

    private fun gone(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /** The notification a push from the messaging service posts, as the system shows it. */
    private fun pushNotificationIntent(data: Map<String, String>) = run {
        // Notifications are posted only after the permission is granted on the shadow application.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.setupService(GooseFirebaseMessagingService::class.java)
        // The map becomes the message's data bundle, with every value a string.
        service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (key, value) -> putString(key, value) } }))
        // single fails unless exactly one notification was posted; its content PendingIntent gives
        // the intent to launch with.
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        shadowOf(notification.contentIntent).savedIntent
    }

    @Test
    fun inviteScreenShowsTheServersCodeAndItsUsesLeft() {
        bobInSettings()
        compose.onNodeWithText("Пригласить гуся").performClick()
        // The code shown must match the invite the server stores for @bob.
        compose.awaitText(server.state.accounts.getValue("@bob").invite.code)
        compose.awaitText("С ним ты можешь позвать ещё 3 гусей")
    }

    @Test
    fun sixMonthsOfAutoDeleteAreSavedOnTheServerAndShown() {
        bobInSettings()
        compose.onNodeWithText("Авто удаление аккаунта").performClick()
        compose.onNodeWithText("6 месяцев").performClick()
        compose.awaitText("6 месяцев • выбрано")
        // The choice must be saved as 6 in the server's account state, not just shown.
        assertEquals(6, server.state.accounts.getValue("@bob").autoDeleteMonths)
    }

    @Test
    fun clearingTheLocalDatabaseEmptiesTheChatListUntilMessagesArriveAgain() {
        val alice = Peer.account("alice")
        Peer.account("bob").client.close()
        compose.launchSignedIn("bob")
        alice.client.sendMessage("@bob", "before", "c-1", System.currentTimeMillis())
        compose.awaitText("before")
        compose.onNodeWithText("Настройки").performClick()
        compose.onNodeWithText("Очистить локальную БД").performClick()
        compose.onNodeWithText("Очистить").performClick()
        compose.onNodeWithText("Чаты").performClick()
        // After the clear, the list shows its empty text until a new message arrives.
        compose.awaitText("Здесь пока нет чатов")
        alice.client.sendMessage("@bob", "after", "c-2", System.currentTimeMillis())
        compose.awaitText("after")
        // Only the message sent after the clear comes back; the earlier one stays gone.
        compose.onAllNodes(hasText("before")).fetchSemanticsNodes().let { assertEquals(0, it.size) }
    }

    @Test
    fun tapsOnTheBuildNumberShowTheDevlogThatListsAndClearsItsEntries() {
        bobInSettings()
        // The clear here gives the devlog an entry to list.
        compose.onNodeWithText("Очистить локальную БД").performClick()
        compose.onNodeWithText("Очистить").performClick()
        // Seven clicks on the build label reveal the Devlog entry.
        repeat(7) { compose.onNodeWithText("Build 1.5.0 (20)").performClick() }
        compose.awaitText("Devlog").performClick()
        compose.awaitText("Локальная БД очищена")
        compose.onNodeWithText("Очистить").performClick()
        compose.awaitText("Журнал пуст")
    }

    @Test
    fun tokenGivenToTheMessagingServiceReachesTheServerAfterLogin() {
        // The token is given with spaces around it, and the server must store it trimmed, before
        // the app has signed in.
        Robolectric.setupService(GooseFirebaseMessagingService::class.java).onNewToken(" fcm-token-1 ")
        Peer.account("bob").client.close()
        compose.launchSignedIn("bob")
        compose.awaitTrue { server.state.accounts.getValue("@bob").fcmTokens == setOf("fcm-token-1") }
    }

    @Test
    fun messageArrivingInTheBackgroundPostsANotificationFromItsSender() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Android creates the manifest's providers at process start; Robolectric only on request.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.meltanex.app.androidx-startup")
        val alice = Peer.account("alice")
        Peer.account("bob").client.close()
        val scenario = compose.launchSignedIn("bob")
        // CREATED stops the activity, which counts as the app going to the background.
        scenario.moveToState(Lifecycle.State.CREATED)
        // ProcessLifecycleOwner reports ON_STOP 700 ms after the last activity stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        alice.client.sendMessage("@bob", "honk", "c-1", System.currentTimeMillis())
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        compose.awaitTrue {
            notifications.allNotifications.any {
                // Matches on the title and text extras that NotificationCompat fills in.
                it.extras.getString(NotificationCompat.EXTRA_TITLE) == "@alice" && it.extras.getString(NotificationCompat.EXTRA_TEXT) == "honk"
            }
        }
    }

    @Test
    fun pushPostsANotificationWhoseIntentOpensTheSendersChat() {
        Peer.account("alice").client.close()
        Peer.account("bob").client.close()
        // The credentials are saved directly, so the app starts signed in without going through
        // login.
        SessionManager(context).saveAuth("@bob", "password-1")
        val intent = pushNotificationIntent(mapOf("fromNickname" to "@alice", "text" to "honk"))
        ActivityScenario.launch<MainActivity>(intent)
        // The chat with the sender is open once Сообщение and @alice are shown.
        compose.awaitText("Сообщение")
        compose.onNodeWithText("@alice").assertExists()
    }

    @Test
    fun channelPostPushOpensTheChannel() {
        Peer.account("bob").client.close()
        SessionManager(context).saveAuth("@bob", "password-1")
        val intent = pushNotificationIntent(mapOf("type" to "channel_post", "channelHandle" to "&goosenews", "text" to "Новый пост"))
        ActivityScenario.launch<MainActivity>(intent)
        // The channel screen is open once Подписаться and the handle are shown.
        compose.awaitText("Подписаться")
        compose.onNodeWithText("&goosenews").assertExists()
    }
}
