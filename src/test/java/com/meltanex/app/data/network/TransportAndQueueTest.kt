/*
 * Tests the client's encrypted transport and its request queue against a peer that the test drives
 * frame by frame. A MockWebServer accepts one websocket upgrade, puts its server-side socket in
 * peerSockets and parses every text frame the client sends into frames. The websocket URL property
 * points at this server before any client is built and is cleared afterwards. TransportSession
 * plays the other end of the channel handshake and seals and opens frames. The tests cover
 * handshake and frame refusal, requests held until the channel is ready while auth goes in
 * plaintext, and undelivered messages without a server id being dropped.
 */
package com.meltanex.app.data.network

import com.meltanex.stubserver.TransportSession
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class TransportAndQueueTest {
    /**
     * Every JSON frame the client sent, in arrival order.
     */
    private val frames = LinkedBlockingQueue<JSONObject>()
    /**
     * Only one upgrade is queued, so each test gets at most one server-side socket.
     */
    private val peerSockets = LinkedBlockingQueue<WebSocket>()
    private val server = MockWebServer().apply {
        enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { peerSockets.add(webSocket) }
            override fun onMessage(webSocket: WebSocket, text: String) { frames.add(JSONObject(text)) }
            // Answers the client's close with the same code, so the socket shuts down from both
            // sides.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
        }))
        start()
        System.setProperty("meltanex.websocket.url", url("/ws/").toString().replaceFirst("http", "ws"))
    }
    /**
     * Connection state strings reported through onConnectionStateChanged by the clients built in
     * these tests.
     */
    private val states = LinkedBlockingQueue<String>()

    @After
    fun stop() {
        System.clearProperty("meltanex.websocket.url")
        server.shutdown()
    }

    /**
     * Waits at most 5 s for the next item and fails the test instead of hanging when nothing
     * comes.
     */
    private fun <T> LinkedBlockingQueue<T>.next(): T = poll(5, TimeUnit.SECONDS) ?: error("nothing arrived")

    private fun connect(client: WebSocketClient): WebSocket {
        client.connect()
        // Discards every earlier state until connected is reported, and fails if 5 s pass with no
        // new state.
        while (states.next() != "connected") Unit
        // The server-side socket exists once onOpen has run, and tests use it to push frames to
        // the client.
        return peerSockets.next()
    }

    @Test
    fun handshakeWithAJdkPeerDecryptsFramesAndRefusesForeignOnes() {
        val client = OrdinarySessionTransport("alice")
        // The peer answers the client's channel_init, and channelReady is what the client needs to
        // finish its side.
        val peer = TransportSession("alice", client.buildChannelInit())
        client.completeHandshake(peer.channelReady)

        assertEquals("get_my_files", peer.open(client.encrypt(JSONObject().put("type", "get_my_files"))).getString("type"))
        assertEquals("message_new", client.decrypt(peer.seal(JSONObject().put("type", "message_new"))).getString("type"))

        // seq = 5 jumps past the next expected number, so the client rejects the frame as out of
        // sequence.
        val skipped = peer.seal(JSONObject().put("type", "late"), seq = 5)
        assertEquals("invalid_seq", assertThrows(ChannelTransportException::class.java) { client.decrypt(skipped) }.status)
        // A session built from another client's init seals frames that belong to a different
        // session.
        val stranger = TransportSession("alice", OrdinarySessionTransport("alice").buildChannelInit())
        assertEquals("invalid_session", assertThrows(ChannelTransportException::class.java) { client.decrypt(stranger.seal(JSONObject().put("type", "x"))) }.status)
        // Flipping the first ciphertext character between A and B keeps the frame parseable but
        // makes decryption fail.
        val tampered = peer.seal(JSONObject().put("type", "typing_update")).apply { val c = getString("ciphertext"); put("ciphertext", (if (c[0] == 'A') "B" else "A") + c.drop(1)) }
        assertEquals("decrypt_failed", assertThrows(ChannelTransportException::class.java) { client.decrypt(tampered) }.status)
        // The refused frames did not move the sequence: the next genuine frame is still accepted.
        assertEquals("presence_update", client.decrypt(peer.seal(JSONObject().put("type", "presence_update"), seq = 2)).getString("type"))
    }

    @Test
    fun requestsWaitForTheHandshakeWhileAuthGoesInPlaintext() {
        val profiles = LinkedBlockingQueue<String>()
        val client = WebSocketClient(
            onConnectionStateChanged = { states.add(it) },
            onProfileSettingsResult = { _, _, settings -> profiles.add(settings?.bio.orEmpty()) },
        )
        val peer = connect(client)

        client.auth("alice", "secret-pass")
        val auth = frames.next()
        // Auth travels as plain JSON with the password readable, before any channel exists.
        assertEquals("auth" to "secret-pass", auth.getString("type") to auth.getString("password"))
        // Choosing ordinary_session_v1 in the auth result is what makes the client send
        // channel_init next.
        peer.send(JSONObject().put("type", "auth_result").put("status", "success").put("nickname", "alice")
            .put("transport", JSONObject().put("selectedMode", "ordinary_session_v1")).toString())
        val channelInit = frames.next()
        assertEquals("channel_init", channelInit.getString("type"))

        // The channel is not ready yet, so this request is held and nothing reaches the server
        // within 300 ms.
        client.requestProfileSettings()
        assertNull(frames.poll(300, TimeUnit.MILLISECONDS))

        val session = TransportSession("alice", channelInit)
        peer.send(session.channelReady.toString())
        // Once channelReady arrives, the held requests are sent encrypted. The client adds
        // get_auto_delete_settings on its own beside the profile request, and their order is not
        // asserted.
        val flushed = List(2) { session.open(frames.next()).getString("type") }
        assertEquals(setOf("get_auto_delete_settings", "get_profile_settings"), flushed.toSet())

        val reply = JSONObject().put("type", "profile_settings_result").put("status", "success")
            .put("nickname", "alice").put("searchVisibility", "prefix").put("bio", "honk")
        // The reply is sealed by the session, and the client passes it to onProfileSettingsResult
        // only after opening it.
        peer.send(session.seal(reply).toString())
        assertEquals("honk", profiles.next())
        client.close()
    }

    @Test
    fun undeliveredMessageWithoutServerIdIsDropped() {
        val batches = LinkedBlockingQueue<List<IncomingServerMessage>>()
        val client = WebSocketClient(onConnectionStateChanged = { states.add(it) }, onUndeliveredMessages = { batches.add(it) })
        val peer = connect(client)
        // Builds one undelivered message and adds serverMessageId only when id is not null.
        fun message(id: String?) = JSONObject().put("from", "@bob").put("to", "@alice").put("text", "hi")
            .put("sentAt", 10).put("serverReceivedAt", 11).apply { id?.let { put("serverMessageId", it) } }
        peer.send(JSONObject().put("type", "undelivered_messages_result")
            .put("messages", JSONArray().put(message(null)).put(message("m2"))).toString())

        // The batch holds only the message that has an id, and the one without is dropped.
        assertEquals(listOf(IncomingServerMessage("m2", null, "@bob", "@alice", "hi", 10, 11)), batches.next())
        client.close()
    }
}
