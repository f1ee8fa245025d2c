// Stand-in for the chat and media server (stubs/), which can't be had here: one port serves the
// WebSocket at /ws/ and the media HTTP routes, in memory, answering the messages and routes the
// client sends. Start it in-process (StubServer(seed).start()) or from the command line (README).
package com.meltanex.stubserver

import java.io.File
import java.util.Base64
import java.util.UUID
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class StubServer(seed: JSONObject) : AutoCloseable {
    val state = StubState(seed)
    private val server = MockWebServer()
    internal val connections = mutableListOf<StubConnection>()

    /** The address the app is pointed at (system property meltanex.websocket.url). */
    val webSocketUrl: String get() = server.url("/ws/").toString().replaceFirst("http", "ws")
    internal val httpBase: String get() = server.url("/").toString().trimEnd('/')

    fun start(port: Int = 0): StubServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = route(request)
        }
        server.start(port)
        return this
    }

    /**
     * Asks the open WebSockets to close, then stops. A client that never answers the close leaves
     * its connection to time out on its own; that does not keep the server from stopping.
     */
    override fun close() {
        synchronized(state) { connections.toList() }.forEach { it.drop() }
        runCatching { server.shutdown() }
    }

    /** The ciphertexts of every secret message the server has relayed and still holds. */
    fun heldSecretCiphertexts(): List<String> = synchronized(state) {
        state.pendingSecretMessages.values.flatten().map { it.getString("ciphertext") }
    }

    /** The next [count] image download URLs it hands out have already expired, as after a long wait. */
    fun issueExpiredImageUrls(count: Int) = synchronized(state) { expiredUrlsToIssue = count }

    private var expiredUrlsToIssue = 0

    /** While true, upload chunks wait before they are answered, so a test sees a transfer in flight. */
    @Volatile
    var uploadsPaused = false

    internal fun online(nickname: String): List<StubConnection> = synchronized(state) {
        connections.filter { it.account?.nickname == nickname }
    }

    internal fun pushTo(nickname: String, payload: JSONObject) = online(nickname).forEach { it.send(payload) }

    /** A download URL for an image that stays valid for a day, until refreshed or expired. */
    internal fun imageDownloadPath(imageId: String): Pair<String, Long> = synchronized(state) {
        val token = UUID.randomUUID().toString()
        val expiresAt = if (expiredUrlsToIssue > 0) 1L.also { expiredUrlsToIssue -= 1 } else System.currentTimeMillis() + 86_400_000L
        state.imageUrls[token] = imageId to expiresAt
        "$httpBase/media/images/$imageId/download?t=$token" to expiresAt
    }

    /** The image as its recipient reads it, with a fresh download URL. */
    internal fun imageJson(imageId: String): JSONObject {
        val (path, expiresAt) = imageDownloadPath(imageId)
        return JSONObject(state.images.getValue(imageId).meta.toString()).put("downloadPath", path).put("expiresAt", expiresAt)
    }

    /** Delivers a new image to its recipient, live or kept until confirmed. */
    internal fun deliverImage(imageId: String) {
        val to = state.images.getValue(imageId).meta.getString("to")
        val live = online(to)
        if (live.isEmpty()) {
            synchronized(state) { state.accounts[to]?.undeliveredImages?.add(imageId) }
        } else {
            live.forEach { it.send(imageJson(imageId).put("type", "image_new")) }
        }
    }

    private fun route(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath ?: return status(404, "not_found")
        if (path == "/ws/" || path == "/ws") return MockResponse().withWebSocketUpgrade(StubConnection(this))
        if (path.startsWith("/p/")) return publicDownload(path.removePrefix("/p/"))
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
        val user = synchronized(state) { state.mediaTokens[token]?.let { state.accounts[it] } }
            ?: return status(401, "unauthorized")
        val parts = path.trim('/').split('/')
        if (parts.getOrNull(4) == "chunk") repeat(100) { if (uploadsPaused) Thread.sleep(100) }
        return synchronized(state) { media(request, parts, user) }
    }

    private fun media(request: RecordedRequest, parts: List<String>, user: Account): MockResponse {
        val method = request.method
        val body = request.body.readByteArray()
        fun json() = runCatching { JSONObject(String(body)) }.getOrElse { JSONObject() }
        return when {
            parts.size == 4 && parts[1] in setOf("images", "files") && parts[2] == "upload" && parts[3] == "init" ->
                uploadInit(user, json(), parts[1] == "images")
            parts.size == 6 && parts[2] == "upload" && parts[4] == "chunk" && method == "PUT" -> {
                val upload = state.uploads[parts[3]]?.takeIf { it.owner == user.nickname } ?: return status(404, "upload_not_found")
                upload.chunks[parts[5].toInt()] = body
                ok()
            }
            parts.size == 5 && parts[2] == "upload" && parts[4] == "finish" -> uploadFinish(user, parts[3])
            parts.size == 5 && parts[2] == "upload" && parts[4] == "cancel" -> {
                state.uploads.remove(parts[3])
                ok()
            }
            parts.size == 4 && parts[1] == "images" && parts[3] == "download" -> imageDownload(user, parts[2], request.requestUrl?.queryParameter("t"))
            parts == listOf("media", "files", "me") -> ok(JSONObject().put("files", JSONArray(myFiles(user))))
            parts.size == 3 && parts[1] == "files" && method == "DELETE" -> {
                val deleted = state.files[parts[2]]?.takeIf { it.owner == user.nickname }?.let { state.files.remove(parts[2]); 1 } ?: 0
                state.publicLinks.values.removeIf { it.getString("fileId") == parts[2] && deleted == 1 }
                ok(JSONObject().put("deletedCount", deleted))
            }
            parts.size == 4 && parts[1] == "files" && parts[3] == "download" -> {
                val blob = state.files[parts[2]]?.takeIf { it.owner == user.nickname } ?: return status(404, "not_found")
                bytes(blob.bytes)
            }
            parts.size == 4 && parts[1] == "files" && parts[3] == "public-links" -> {
                state.files[parts[2]]?.takeIf { it.owner == user.nickname } ?: return status(404, "file_not_found")
                ok(JSONObject().put("links", JSONArray(state.publicLinks.values.filter { it.getString("fileId") == parts[2] })))
            }
            parts.size == 4 && parts[1] == "files" && parts[3] == "public-link" && method == "POST" -> {
                state.files[parts[2]]?.takeIf { it.owner == user.nickname } ?: return status(404, "file_not_found")
                val id = state.nextId()
                val options = json()
                val link = JSONObject().put("id", id).put("fileId", parts[2]).put("downloadPath", "$httpBase/p/$id")
                    .put("expiresAt", options.opt("expiresAt")).put("maxDownloads", options.opt("maxDownloads"))
                    .put("downloadCount", 0).put("createdAt", System.currentTimeMillis())
                state.publicLinks[id] = link
                ok(JSONObject().put("publicLink", link))
            }
            parts.size == 3 && parts[1] == "public-links" && method == "DELETE" -> {
                val link = state.publicLinks[parts[2]]?.takeIf { state.files[it.getString("fileId")]?.owner == user.nickname }
                link?.put("revokedAt", System.currentTimeMillis())
                ok(JSONObject().put("revoked", link != null))
            }
            parts.size == 4 && parts[1] == "file-links" && parts[3] == "download" -> {
                val link = state.fileLinks[parts[2]]?.takeIf { user.nickname == it.getString("to") || user.nickname == it.getString("from") }
                    ?: return status(404, "not_found")
                val blob = state.files[link.getString("fileId")] ?: return status(404, "file_deleted")
                bytes(blob.bytes)
            }
            else -> status(404, "not_found")
        }
    }

    private fun uploadInit(user: Account, init: JSONObject, isImage: Boolean): MockResponse {
        val size = init.optLong("sizeBytes")
        if (size <= 0 || init.optInt("chunkSize") <= 0 || init.optString("fileName").isBlank()) return status(400, "invalid_input")
        if (isImage) {
            val to = StubState.nick(init.optString("to"))
            val recipient = state.accounts[to] ?: return status(404, "user_not_found")
            if (recipient.blocked.containsKey(user.nickname)) return status(403, "blocked")
        } else if (state.files.values.count { it.owner == user.nickname } >= STORAGE_LIMIT) {
            return status(409, "storage_full")
        }
        val id = UUID.randomUUID().toString()
        state.uploads[id] = Upload(user.nickname, init, isImage)
        return ok(JSONObject().put("uploadId", id))
    }

    /** Idempotent: a retried finish answers with the same image or file. */
    private fun uploadFinish(user: Account, uploadId: String): MockResponse {
        val upload = state.uploads[uploadId]?.takeIf { it.owner == user.nickname } ?: return status(404, "upload_not_found")
        upload.finished?.let { return ok(it) }
        val bytes = upload.chunks.values.fold(ByteArray(0)) { all, chunk -> all + chunk }
        if (bytes.size.toLong() != upload.init.getLong("sizeBytes")) return status(400, "invalid_chunk_size")
        val now = System.currentTimeMillis()
        val id = state.nextId()
        val init = upload.init
        val answer = if (upload.isImage) {
            val to = StubState.nick(init.getString("to"))
            val meta = JSONObject().put("serverImageId", id).put("clientMessageId", init.optString("clientMessageId"))
                .put("from", user.nickname).put("to", to).put("fileName", init.getString("fileName"))
                .put("mimeType", init.optString("mimeType", "image/jpeg")).put("sizeBytes", bytes.size)
                .put("width", init.optInt("width")).put("height", init.optInt("height"))
                .put("thumbnail", init.opt("thumbnail")).put("blurHash", init.opt("blurHash"))
                .put("sentAt", init.optLong("sentAt", now)).put("serverReceivedAt", now)
            state.images[id] = Blob(user.nickname, bytes, meta)
            JSONObject().put("image", imageJson(id).put("deliveryStatus", if (online(to).isEmpty()) "queued" else "delivered"))
        } else {
            JSONObject().put("file", storeFile(user, init.getString("fileName"), init.optString("mimeType", "application/octet-stream"), bytes))
        }
        upload.finished = answer.put("status", "success")
        if (upload.isImage) deliverImage(id)
        return ok(answer)
    }

    internal fun storeFile(user: Account, fileName: String, mimeType: String, bytes: ByteArray): JSONObject {
        val id = state.nextId()
        val meta = JSONObject().put("fileId", id).put("fileName", fileName).put("mimeType", mimeType)
            .put("sizeBytes", bytes.size).put("createdAt", System.currentTimeMillis()).put("shareCount", 0)
            .put("downloadPath", "$httpBase/media/files/$id/download")
        state.files[id] = Blob(user.nickname, bytes, meta)
        return meta
    }

    internal fun myFiles(user: Account): List<JSONObject> = state.files.values.filter { it.owner == user.nickname }.map { it.meta }

    private fun imageDownload(user: Account, imageId: String, token: String?): MockResponse {
        val blob = state.images[imageId] ?: return status(404, "not_found")
        if (user.nickname != blob.owner && user.nickname != blob.meta.getString("to")) return status(404, "not_found")
        val (id, expiresAt) = state.imageUrls[token] ?: return status(410, "expired")
        if (id != imageId || expiresAt < System.currentTimeMillis()) return status(410, "expired")
        return bytes(blob.bytes)
    }

    private fun publicDownload(linkId: String): MockResponse = synchronized(state) {
        val link = state.publicLinks[linkId] ?: return status(404, "not_found")
        val expired = link.optLong("expiresAt") in 1 until System.currentTimeMillis()
        val exhausted = link.optInt("maxDownloads") in 1..link.getInt("downloadCount")
        if (link.has("revokedAt") || expired || exhausted) return status(410, "expired")
        val blob = state.files[link.getString("fileId")] ?: return status(404, "not_found")
        link.put("downloadCount", link.getInt("downloadCount") + 1)
        bytes(blob.bytes)
    }

    private fun ok(json: JSONObject = JSONObject()) = MockResponse().setHeader("Content-Type", "application/json")
        .setBody(json.put("status", "success").toString())

    private fun status(code: Int, errorCode: String) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json")
        .setBody(JSONObject().put("status", "error").put("errorCode", errorCode).toString())

    private fun bytes(data: ByteArray) = MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(Buffer().write(data))

    companion object {
        /** The storage tab shows "n of 5". */
        const val STORAGE_LIMIT = 5

        fun fromFile(path: String) = StubServer(JSONObject(File(path).readText()))

        /** Command line: [port] [seed.json]; the seed holds the first invite codes, accounts and channels. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = fromFile(args.getOrElse(1) { "stubs/server/seed.json" }).start(args.getOrNull(0)?.toInt() ?: 8080)
            println("Stand-in chat server at ${server.webSocketUrl}")
            server.state.invites.values.forEach { println("invite code ${it.code} (${it.usesLeft} uses)") }
            Thread.currentThread().join()
        }

        internal fun decode(base64: String): ByteArray? = runCatching { Base64.getDecoder().decode(base64) }.getOrNull()
    }
}
