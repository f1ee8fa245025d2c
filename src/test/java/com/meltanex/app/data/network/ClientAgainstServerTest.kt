package com.meltanex.app.data.network

import com.meltanex.app.testing.Peer
import com.meltanex.app.testing.startStubServer
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ClientAgainstServerTest {
    private val server = startStubServer()

    @After
    fun stop() = server.close()

    @Test
    fun requestsQueuedBeforeTheHandshakeAreFlushedEncryptedAndAnswered() {
        val peer = Peer().connect()
        // Sent as auth succeeds, while the handshake is pending: it waits in the queue.
        peer.afterAuth = { peer.client.requestProfileSettings(); peer.client.sendMessage("@badgoose", "hi", "c-1", 1L) }
        peer.client.auth("gooseteam", "honk-honk-2024")
        assertEquals("success", peer.await("auth")[0])
        assertEquals(listOf("c-1", "sent", null), peer.await("message_ack"))
        assertTrue(server.connections.single().encryptedRequestTypes.containsAll(listOf("get_profile_settings", "message_send")))
    }

    @Test
    fun registerWithValidAndUnknownInviteCode() {
        val peer = Peer().connect()
        peer.client.register("newgoose", "password-1", "NOPE")
        assertEquals("invalid_invite_code", peer.await("register")[0])
        peer.client.register("newgoose", "password-1", "GOOSE2024")
        val (status, invite) = peer.await("register")
        assertEquals("success", status)
        assertEquals(3, (invite as InviteInfo).usesLeft)
        peer.client.register("newgoose", "password-1", "GOOSE2024")
        assertEquals("exists", peer.await("register")[0])
    }

    @Test
    fun messageReachesThePeerLiveAndAsUndeliveredAfterItConnects() {
        val alice = Peer.account("alice")
        val bob = Peer.account("bob")
        alice.client.sendMessage("bob", "live hello", "c-1", 10L)
        assertEquals(listOf("@alice", "live hello"), bob.await("message_new"))

        bob.client.close()
        alice.await("presence") { it == listOf("@bob", false) }
        alice.client.sendMessage("@bob", "while you were away", "c-2", 20L)
        alice.await("message_ack") { it[0] == "c-2" }
        val again = Peer().login("bob", "password-1")
        @Suppress("UNCHECKED_CAST")
        val backlog = again.await("undelivered")[0] as List<IncomingServerMessage>
        assertEquals(listOf("while you were away"), backlog.map { it.text })
    }

    @Test
    fun chunkedImageUploadIsDownloadedByThePeer() = runBlocking {
        val alice = Peer.account("alice")
        val bob = Peer.account("bob")
        val bytes = ByteArray(1_200_000) { (it % 251).toByte() }
        val progress = mutableListOf<Long>()
        val uploaded = MediaHttpClient().uploadImage(
            mediaAuthToken = alice.mediaToken!!, clientMessageId = "img-1", to = "@bob", fileName = "goose.png",
            mimeType = "image/png", sizeBytes = bytes.size.toLong(), sentAt = 5L, openStream = { bytes.inputStream() },
            onProgress = { sent, _ -> progress += sent },
        )
        assertEquals(null, uploaded.errorCode)
        assertEquals(listOf(0L, 524_288L, 1_048_576L, 1_200_000L, 1_200_000L), progress)

        val image = bob.await("image_new")[0] as IncomingServerImage
        assertEquals("@alice" to uploaded.image!!.serverImageId, image.from to image.serverImageId)
        val request = Request.Builder().url(image.downloadPath).header("Authorization", "Bearer ${bob.mediaToken}").build()
        val downloaded = OkHttpClient().newCall(request).execute().use { it.body!!.bytes() }
        assertArrayEquals(bytes, downloaded)
    }
}
