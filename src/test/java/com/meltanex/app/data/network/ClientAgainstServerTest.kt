/*
 * Runs the app's network clients against an in-process server that is started for each test and
 * closed after it. The first test checks that requests issued while the encrypted channel is still
 * being set up are held, then sent encrypted and answered. The second uploads a 1.2 MB image in
 * chunks and has another account download the same bytes over HTTP.
 */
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
    /**
     * startStubServer also sets the websocket address property to this server, so it has to run
     * before any client connects.
     */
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
        // The server records which request types came over the encrypted channel, and both queued
        // requests must be among them.
        assertTrue(server.connections.single().encryptedRequestTypes.containsAll(listOf("get_profile_settings", "message_send")))
    }

    @Test
    fun chunkedImageUploadIsDownloadedByThePeer() = runBlocking {
        val alice = Peer.account("alice")
        val bob = Peer.account("bob")
        // The bytes cycle through 0 to 250, so a reordered or dropped chunk changes the content.
        val bytes = ByteArray(1_200_000) { (it % 251).toByte() }
        val progress = mutableListOf<Long>()
        val uploaded = MediaHttpClient().uploadImage(
            mediaAuthToken = alice.mediaToken!!, clientMessageId = "img-1", to = "@bob", fileName = "goose.png",
            mimeType = "image/png", sizeBytes = bytes.size.toLong(), sentAt = 5L, openStream = { bytes.inputStream() },
            onProgress = { sent, _ -> progress += sent },
        )
        assertEquals(null, uploaded.errorCode)
        // Progress is reported at 0, then after each 524,288-byte chunk, then with the last
        // 151,424 bytes at 1,200,000, which is reported once more at the end.
        assertEquals(listOf(0L, 524_288L, 1_048_576L, 1_200_000L, 1_200_000L), progress)

        val image = bob.await("image_new")[0] as IncomingServerImage
        assertEquals("@alice" to uploaded.image!!.serverImageId, image.from to image.serverImageId)
        // Bob fetches the path from his notification with his own media token.
        val request = Request.Builder().url(image.downloadPath).header("Authorization", "Bearer ${bob.mediaToken}").build()
        val downloaded = OkHttpClient().newCall(request).execute().use { it.body!!.bytes() }
        assertArrayEquals(bytes, downloaded)
    }
}
