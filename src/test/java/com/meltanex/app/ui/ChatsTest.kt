/*
 * Robolectric Compose tests that drive Bob's app against the server from startStubServer, with
 * alice acting from a separate Peer client. Every test closes Bob's own Peer client before it
 * launches the app signed in as bob. Alice then sends through her client, and the test waits
 * either for text in the UI or for events that alice's client records, read through await. JUnit
 * builds a new instance for each test, so each test gets its own server, and stop closes it
 * afterwards.
 */
package com.meltanex.app.ui

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.meltanex.app.testing.Peer
import com.meltanex.app.testing.await
import com.meltanex.app.testing.awaitText
import com.meltanex.app.testing.launchSignedIn
import com.meltanex.app.testing.searchUsers
import com.meltanex.app.testing.startStubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Started when the instance is built, before any test body runs, so it is up before
     * Peer.account or the app connects.
     */
    private val server = startStubServer()
    /**
     * Lazy, so alice's Peer is first built wherever a test first uses it; in most tests that is
     * after Bob's app has launched.
     */
    private val alice by lazy { Peer.account("alice") }

    @After
    fun stop() = server.close()

    /**
     * Closes the client of bob's Peer so that only the app launched afterwards talks to the server
     * as bob.
     */
    private fun bobOffline() = Peer.account("bob").client.close()

    /**
     * The client id is "c-" plus the text, so distinct texts get distinct ids; "and one more"
     * becomes "c-and one more", the id that the ack wait in
     * messagesSentWhileOfflineArriveOnTheNextLogin matches on.
     */
    private fun Peer.say(text: String) = client.sendMessage("@bob", text, "c-$text", System.currentTimeMillis())

    /**
     * Polls for up to 10 seconds until no node carries the text; waitUntil throws if the time runs
     * out.
     */
    private fun gone(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    private fun send(text: String) {
        // onNode needs exactly one matching node, so this fails if the screen shows no text field
        // or more than one.
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("Отправить").performClick()
    }

    @Test
    fun sentMessageIsMarkedSentAndAReceivedOneShowsInTheListAsUnread() {
        bobOffline()
        compose.launchSignedIn("bob")
        alice.say("hello bob")
        compose.awaitText("hello bob")
        // The unread marker is found by its content description in the chat list row.
        compose.onNodeWithContentDescription("Непрочитано").assertExists()

        compose.onNodeWithText("@alice").performClick()
        send("hi alice")
        compose.awaitText("hi alice")
        compose.awaitText(" · отправлено")
        // The first two values of alice's message_new event are the sender and the text.
        assertEquals(listOf("@bob", "hi alice"), compose.await(alice, "message_new"))
    }

    @Test
    fun messageReceivedWhileTheChatIsOpenAppearsInIt() {
        bobOffline()
        compose.launchSignedIn("bob")
        alice.say("first")
        compose.awaitText("@alice").performClick()
        compose.awaitText("first")
        alice.say("second while open")
        compose.awaitText("second while open")
    }

    @Test
    fun messagesSentWhileOfflineArriveOnTheNextLogin() {
        bobOffline()
        alice.say("while you slept")
        alice.say("and one more")
        // Waits for the server's ack of the second message before Bob logs in.
        compose.await(alice, "message_ack") { it[0] == "c-and one more" }
        compose.launchSignedIn("bob")
        // The chat list row shows the latest text, and clicking it opens the chat.
        compose.awaitText("and one more").performClick()
        compose.awaitText("while you slept")
    }

    @Test
    fun olderHistoryLoadsWhenTheChatIsScrolledToItsTop() {
        val bob = Peer.account("bob")
        (1..60).forEach { alice.say("m%02d".format(it)) }
        // Bob's own client must receive all 60 messages before it closes.
        repeat(60) { bob.await("message_new") }
        bob.client.close()
        compose.launchSignedIn("bob")
        compose.searchUsers("alice")
        compose.awaitText("@alice").performClick()
        compose.awaitText("m60")
        // Only the newest messages are loaded when the chat opens, so m01 is not yet in the tree.
        compose.onAllNodes(hasText("m01")).assertCountEquals(0)
        // Kept at the top until the older page has arrived above.
        compose.waitUntil(10_000) {
            // The scroll is repeated on each poll because the older page arriving above can move
            // the list off index 0.
            compose.onNode(hasScrollAction()).performScrollToIndex(0)
            compose.onAllNodes(hasText("m01")).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun peerTypingShowsInTheHeaderAndStops() {
        bobOffline()
        compose.launchSignedIn("bob")
        alice.say("hey")
        compose.awaitText("@alice").performClick()
        alice.client.setTyping("@bob", true)
        compose.awaitText("печатает...")
        alice.client.setTyping("@bob", false)
        // The header's typing text has to vanish once alice sends false.
        gone("печатает...")
    }

    @Test
    fun deletingAChatFromTheLongPressDialogRemovesIt() {
        bobOffline()
        compose.launchSignedIn("bob")
        alice.say("delete me")
        // A long press on the row opens the dialog that holds the delete action.
        compose.awaitText("@alice").performTouchInput { longClick() }
        compose.onNodeWithText("Удалить чат").performClick()
        gone("@alice")
    }

    @Test
    fun messageSearchFindsAMessageAndOpensItsChat() {
        bobOffline()
        compose.launchSignedIn("bob")
        alice.say("the hidden needle")
        alice.say("latest")
        // The chat list shows "latest", so the needle text is not on screen before the search.
        compose.awaitText("latest")
        compose.onNodeWithContentDescription("Найти").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("needle")
        compose.awaitText("the hidden needle").performClick()
        // After the result is clicked, the opened chat shows the needle message together with the
        // newer one.
        compose.awaitText("the hidden needle")
        compose.awaitText("latest")
    }

    @Test
    fun messageTheServerRefusesIsMarkedWithItsError() {
        bobOffline()
        compose.launchSignedIn("bob")
        alice.say("say it briefly")
        compose.awaitText("@alice").performClick()
        // Longer than the server takes.
        send("honk".repeat(1100))
        compose.awaitText(" · не отправлено")
    }
}
