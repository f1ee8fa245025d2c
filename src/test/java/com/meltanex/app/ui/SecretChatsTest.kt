/*
 * Robolectric Compose tests for secret chats between Bob's app and alice, whose SecretPeer wraps a
 * Peer with a device id and encrypt and decrypt helpers. The helpers run in a fixed order: bob
 * waits until the server records his secret device, aliceAsks sends the request and opens its
 * bubble, and acceptedChat accepts it and returns the chat alice's client receives. The tests then
 * inspect alice's events and the ciphertexts the server holds.
 */
package com.meltanex.app.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.meltanex.app.MainActivity
import com.meltanex.app.data.network.SecretChatInfo
import com.meltanex.app.data.network.SecretChatRequestInfo
import com.meltanex.app.data.network.SecretMessageEnvelope
import com.meltanex.app.testing.Peer
import com.meltanex.app.testing.SecretPeer
import com.meltanex.app.testing.await
import com.meltanex.app.testing.awaitEnabled
import com.meltanex.app.testing.awaitText
import com.meltanex.app.testing.awaitTrue
import com.meltanex.app.testing.launchSignedIn
import com.meltanex.app.testing.pressBack
import com.meltanex.app.testing.startStubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecretChatsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = startStubServer()
    /**
     * Lazy like the other peers, so each test touches alice first to build it before Bob's app
     * starts.
     */
    private val alice by lazy { SecretPeer(Peer.account("alice"), "alice") }

    @After
    fun stop() = server.close()

    /**
     * Polls for up to 10 seconds until no node has the text.
     */
    private fun gone(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /** Bob's app, signed in with its secret-chat device registered. */
    private fun bob(): ActivityScenario<MainActivity> {
        Peer.account("bob").client.close()
        val scenario = compose.launchSignedIn("bob")
        // The server has to know Bob's secret device before alice can address a request to him.
        compose.awaitTrue { server.state.accounts.getValue("@bob").secretDevice != null }
        return scenario
    }

    /** Alice asks Bob for a secret chat; Bob's app shows it in their chat. */
    private fun aliceAsks(): SecretChatRequestInfo {
        alice.peer.client.createSecretChatRequest("@bob", alice.deviceId)
        // The request is the second value of alice's secret_request_result event.
        val request = compose.await(alice.peer, "secret_request_result")[1] as SecretChatRequestInfo
        // The request shows in the chat list row, and clicking it opens the chat with the offer
        // bubble.
        compose.awaitText("Запрос на секретный чат").performClick()
        compose.awaitText("@alice предлагает секретный чат")
        return request
    }

    /** Bob accepts Alice's request in the app; the secret chat then stands in his list. */
    private fun acceptedChat(): SecretChatInfo {
        aliceAsks()
        compose.onNodeWithText("Принять").performClick()
        // The chat id and peer come from alice's secret_started event.
        val chat = compose.await(alice.peer, "secret_started")[0] as SecretChatInfo
        return chat
    }

    private fun openSecretChat(scenario: ActivityScenario<MainActivity>) {
        // Goes from the request chat back to the list, whose secret chat row is then opened.
        scenario.pressBack()
        compose.awaitText("Секретный чат").performClick()
        compose.awaitText("секретный чат")
    }

    @Test
    fun requestFromAUserProfileReachesThePeerAndTheirRequestShowsAsABubble() {
        // Builds the lazy SecretPeer before bob() runs.
        alice
        bob()
        aliceAsks()
        compose.onNodeWithText("@alice").performClick()
        // Bob also sends a request from alice's profile, and alice's client must receive it with
        // Bob as requester.
        compose.awaitEnabled("Секретный чат").performClick()
        val request = compose.await(alice.peer, "secret_request")[0] as SecretChatRequestInfo
        assertEquals("@bob" to "@alice", request.requesterNickname to request.targetNickname)
    }

    @Test
    fun acceptedRequestPutsTheSecretChatInBothLists() {
        alice
        val scenario = bob()
        val chat = acceptedChat()
        assertEquals("@bob", chat.peerNickname)
        scenario.pressBack()
        compose.awaitText("Секретный чат")
        // After the accept, the request row leaves the list and only the secret chat remains.
        gone("Запрос на секретный чат")
    }

    @Test
    fun messageReachesThePeerDecryptedWhileTheServerHoldsOnlyCiphertext() {
        alice
        val scenario = bob()
        val chat = acceptedChat()
        openSecretChat(scenario)
        compose.onNode(hasSetTextAction()).performTextInput("встречаемся у пруда")
        compose.onNodeWithContentDescription("Отправить").performClick()
        val envelope = compose.await(alice.peer, "secret_message")[0] as SecretMessageEnvelope
        assertEquals("встречаемся у пруда", alice.decrypt(chat, envelope.ciphertext))
        // The server must hold exactly one stored ciphertext, equal to the one alice got, with no
        // trace of the plaintext.
        val held = server.heldSecretCiphertexts()
        assertEquals(listOf(envelope.ciphertext), held)
        assertFalse(held.single().contains("пруда"))
        compose.awaitText(" · отправлено")
    }

    @Test
    fun messagesSentWhileThePeerWasOfflineArriveWhenItLogsIn() {
        alice
        val scenario = bob()
        val chat = acceptedChat()
        // Closing Bob's app must show him as offline to alice before she sends.
        scenario.close()
        compose.await(alice.peer, "presence") { it == listOf("@bob", false) }
        alice.peer.client.sendSecretMessage(chat.secretChatId, "s-1", alice.encrypt(chat, "пока тебя не было"), System.currentTimeMillis())
        // The server has acknowledged the message, so it is stored before Bob logs in again.
        compose.await(alice.peer, "secret_ack")

        // Relaunches with the saved session; the held message is then delivered to the new app.
        val again = ActivityScenario.launch(MainActivity::class.java)
        compose.awaitText("Секретный чат").performClick()
        compose.awaitText("пока тебя не было")
        again.pressBack()
    }

    @Test
    fun aMessageForASecretChatNotStoredHereFetchesTheChatAndThenTheMessage() {
        alice
        val scenario = bob()
        val chat = acceptedChat()
        scenario.pressBack()
        compose.awaitText("Секретный чат")
        compose.onNodeWithText("Настройки").performClick()
        // Clearing the local database removes the secret chat, so the incoming message must first
        // restore the chat and then show it.
        compose.onNodeWithText("Очистить локальную БД").performClick()
        compose.onNodeWithText("Очистить").performClick()
        compose.onNodeWithText("Чаты").performClick()
        gone("Секретный чат")
        alice.peer.client.sendSecretMessage(chat.secretChatId, "s-1", alice.encrypt(chat, "ты меня помнишь?"), System.currentTimeMillis())
        compose.awaitText("Секретный чат").performClick()
        compose.awaitText("ты меня помнишь?")
    }

    @Test
    fun decliningARequestRemovesTheBubbleOnBothSides() {
        alice
        bob()
        val request = aliceAsks()
        compose.onNodeWithText("Отклонить").performClick()
        // The bubble must leave Bob's chat, and alice must get secret_declined carrying only the
        // request id.
        gone("@alice предлагает секретный чат")
        assertEquals(listOf<Any?>(request.requestId), compose.await(alice.peer, "secret_declined"))
    }

    @Test
    fun deletingTheSecretChatClosesItForThePeer() {
        alice
        val scenario = bob()
        val chat = acceptedChat()
        openSecretChat(scenario)
        compose.onNodeWithText("@alice").performClick()
        compose.awaitText("Удалить секретный чат").performClick()
        val closed = compose.await(alice.peer, "secret_closed")[0] as SecretChatInfo
        // Alice's copy of the chat must come back with the same id and the status closed.
        assertEquals(chat.secretChatId to "closed", closed.secretChatId to closed.status)
        gone("Секретный чат")
    }
}
