package com.meltanex.app.testing

import com.meltanex.app.data.network.WebSocketClient
import com.meltanex.stubserver.StubServer
import org.json.JSONObject

/** Starts the stand-in server in-process and points the app's server address at it. */
fun startStubServer(seed: JSONObject = JSONObject(java.io.File("stubs/server/seed.json").readText())): StubServer =
    StubServer(seed).start().also { System.setProperty("meltanex.websocket.url", it.webSocketUrl) }

/** A second client driven by a test: the app's own WebSocketClient, recording what it is told. */
class Peer {
    private val events = mutableListOf<Pair<String, List<Any?>>>()
    var mediaToken: String? = null
        private set
    /** Runs inside the auth result callback, before the client reads the server's next frame. */
    var afterAuth: () -> Unit = {}

    val client = WebSocketClient(
        onConnectionStateChanged = { record("state" to listOf(it)) },
        onAuthResult = { status, _, _, token, _, _, _, _, _, _, _, _, _, _ -> mediaToken = token; afterAuth(); record("auth" to listOf(status)) },
        onRegisterResult = { status, invite -> record("register" to listOf(status, invite)) },
        onMessageAck = { clientId, status, _, _, _, errorCode -> record("message_ack" to listOf(clientId, status, errorCode)) },
        onMessageNew = { from, text, _, _, _, _ -> record("message_new" to listOf(from, text)) },
        onImageNew = { record("image_new" to listOf(it)) },
        onFileLinkNew = { record("file_link_new" to listOf(it)) },
        onPresenceChanged = { nickname, online -> record("presence" to listOf(nickname, online)) },
        onSecretChatRequestNew = { record("secret_request" to listOf(it)) },
        onSecretChatStarted = { record("secret_started" to listOf(it)) },
        onSecretMessageNew = { record("secret_message" to listOf(it)) },
        onSecretDeviceRegisterResult = { status, _, _ -> record("device" to listOf(status)) },
        onSecretChatRequestResult = { status, _, request -> record("secret_request_result" to listOf(status, request)) },
        onSecretMessageAck = { record("secret_ack" to listOf(it)) },
        onSecretChatRequestDeclined = { record("secret_declined" to listOf(it)) },
        onSecretChatClosed = { record("secret_closed" to listOf(it)) },
    )

    private fun record(event: Pair<String, List<Any?>>) {
        synchronized(events) { events += event }
    }

    fun connect(): Peer = apply {
        client.connect()
        await("state") { it[0] == "connected" }
    }

    companion object {
        /** A new account on the stand-in server, registered and logged in through its own client. */
        fun account(nickname: String, password: String = "password-1"): Peer {
            val peer = Peer().connect()
            peer.client.register(nickname, password, "GOOSE2024")
            check(peer.await("register")[0] == "success") { "registration of $nickname failed" }
            peer.client.auth(nickname, password)
            check(peer.await("auth")[0] == "success")
            return peer
        }
    }

    /** The next event of this kind that matches, waiting up to 10 s. */
    fun await(kind: String, matches: (List<Any?>) -> Boolean = { true }): List<Any?> {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            take(kind, matches)?.let { return it }
            Thread.sleep(10)
        }
        error("no $kind arrived")
    }

    /** The first recorded event of this kind that matches, taken out of the record; null if none yet. */
    fun take(kind: String, matches: (List<Any?>) -> Boolean = { true }): List<Any?>? = synchronized(events) {
        val found = events.firstOrNull { (name, args) -> name == kind && matches(args) } ?: return null
        events.remove(found)
        found.second
    }
}
