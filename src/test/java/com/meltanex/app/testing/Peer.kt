package com.meltanex.app.testing

import com.meltanex.app.data.network.WebSocketClient
import com.meltanex.stubserver.StubServer
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/** Starts the stand-in server in-process and points the app's server address at it. */
fun startStubServer(seed: JSONObject = JSONObject(java.io.File("stubs/server/seed.json").readText())): StubServer =
    StubServer(seed).start().also { System.setProperty("meltanex.websocket.url", it.webSocketUrl) }

/** A second client driven by a test: the app's own WebSocketClient, recording what it is told. */
class Peer {
    private val events = LinkedBlockingDeque<Pair<String, List<Any?>>>()
    var mediaToken: String? = null
        private set
    /** Runs inside the auth result callback, before the client reads the server's next frame. */
    var afterAuth: () -> Unit = {}

    val client = WebSocketClient(
        onConnectionStateChanged = { events += "state" to listOf(it) },
        onAuthResult = { status, _, _, token, _, _, _, _, _, _, _, _, _, _ -> mediaToken = token; afterAuth(); events += "auth" to listOf(status) },
        onRegisterResult = { status, invite -> events += "register" to listOf(status, invite) },
        onMessageAck = { clientId, status, _, _, _, errorCode -> events += "message_ack" to listOf(clientId, status, errorCode) },
        onMessageNew = { from, text, _, _, _, _ -> events += "message_new" to listOf(from, text) },
        onUndeliveredMessages = { events += "undelivered" to listOf(it) },
        onImageNew = { events += "image_new" to listOf(it) },
        onTypingUpdate = { from, typing -> events += "typing" to listOf(from, typing) },
        onPresenceChanged = { nickname, online -> events += "presence" to listOf(nickname, online) },
        onSecretChatRequestNew = { events += "secret_request" to listOf(it) },
        onSecretChatStarted = { events += "secret_started" to listOf(it) },
        onSecretMessageNew = { events += "secret_message" to listOf(it) },
        onSecretDeviceRegisterResult = { status, _, _ -> events += "device" to listOf(status) },
        onSecretChatRequestResult = { status, _, request -> events += "secret_request_result" to listOf(status, request) },
        onSecretMessageAck = { events += "secret_ack" to listOf(it) },
        onUserRelationshipResult = { status, _, relationship -> events += "relationship" to listOf(status, relationship) },
    )

    fun connect(): Peer = apply {
        client.connect()
        await("state") { it[0] == "connected" }
    }

    fun login(nickname: String, password: String): Peer = apply {
        connect()
        client.auth(nickname, password)
        check(await("auth")[0] == "success") { "login of $nickname failed" }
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
        while (true) {
            val left = deadline - System.currentTimeMillis()
            val (name, args) = events.poll(left.coerceAtLeast(0), TimeUnit.MILLISECONDS) ?: error("no $kind arrived")
            if (name == kind && matches(args)) return args
        }
    }
}
