/*
 * Uploads files and chat images to a media service in chunks and manages the stored files and
 * their public download links, all over HTTP with JSON replies. Each public method builds its URL
 * with resolveMediaUrl, which turns the WebSocket base URL into an HTTP one, sends requests
 * through executeJsonRequest and turns every failure into an error code string instead of
 * throwing. An upload runs in a fixed order: init returns an uploadId, numbered chunks are sent
 * with PUT, then finish is called. On any failure after init, cancelUploadSession tells the server
 * to drop the session. Replies are mapped into result models, and entries with missing or invalid
 * required fields are dropped.
 */
package com.meltanex.app.data.network

import java.io.InputStream
import java.net.URI
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds one OkHttpClient for every call. The class keeps no other mutable state, so each method
 * call works only with its own locals.
 */
class MediaHttpClient(
    private val client: OkHttpClient = OkHttpClient()
) {
    /**
     * Sends a chat image in up to 512 KiB chunks and returns the uploaded image or an error code.
     * Progress is reported as (uploadedBytes, sizeBytes), starting at (0, sizeBytes), and the
     * controller is checked before the first request and before each chunk.
     */
    suspend fun uploadImage(
        mediaAuthToken: String,
        clientMessageId: String,
        to: String,
        fileName: String,
        mimeType: String,
        sizeBytes: Long,
        width: Int? = null,
        height: Int? = null,
        thumbnail: String? = null,
        blurHash: String? = null,
        sentAt: Long,
        openStream: () -> InputStream?,
        controller: NetworkTransferController? = null,
        onProgress: ((Long, Long) -> Unit)? = null
    ): MediaImageUploadResult = withContext(Dispatchers.IO) {
        // sizeBytes must be known ahead of time. The chunk loop reads exactly that many bytes, so
        // zero or a negative value is refused before any request is made.
        if (sizeBytes <= 0) {
            return@withContext MediaImageUploadResult(errorCode = "empty_image")
        }

        // The recipient and client message id are trimmed before they are checked and sent, so a
        // value that is only whitespace fails with its own error code.
        val safeTo = to.trim()
        if (safeTo.isEmpty()) {
            return@withContext MediaImageUploadResult(errorCode = "invalid_to")
        }
        val safeClientMessageId = clientMessageId.trim()
        if (safeClientMessageId.isEmpty()) {
            return@withContext MediaImageUploadResult(errorCode = "invalid_client_message_id")
        }
        if (controller?.isCancelled == true) {
            return@withContext MediaImageUploadResult(errorCode = "cancelled")
        }
        onProgress?.invoke(0L, sizeBytes)

        // The chunk size is the smaller of the file size and the image default, and never below 1.
        // For example, 200,000 bytes gives one chunk of 200,000, and 1,200,000 bytes gives chunks
        // of 524,288, 524,288 and 151,424.
        val chunkSize = sizeBytes.coerceAtMost(DEFAULT_IMAGE_CHUNK_SIZE_BYTES.toLong()).toInt().coerceAtLeast(1)
        val initPayload = JSONObject()
            .put("clientMessageId", safeClientMessageId)
            .put("to", safeTo)
            .put("fileName", fileName)
            .put("mimeType", mimeType)
            .put("sizeBytes", sizeBytes)
            .put("chunkSize", chunkSize)
            .put("sentAt", sentAt)
        // Optional metadata is added only when it is present and meaningful: dimensions above
        // zero, and strings that are not blank.
        if (width != null && width > 0) initPayload.put("width", width)
        if (height != null && height > 0) initPayload.put("height", height)
        if (!thumbnail.isNullOrBlank()) initPayload.put("thumbnail", thumbnail)
        if (!blurHash.isNullOrBlank()) initPayload.put("blurHash", blurHash)

        // If no usable media URL can be built, the method stops here, before any network traffic.
        val initUrl = resolveMediaUrl("/media/images/upload/init") ?: return@withContext MediaImageUploadResult(errorCode = "invalid_base_url")
        val initResponse = executeJsonRequest(
            Request.Builder()
                .url(initUrl)
                .header("Authorization", "Bearer $mediaAuthToken")
                .post(initPayload.toString().toRequestBody(JSON_MEDIA_TYPE))
                .build(),
            controller = controller
        )
        // A missing or blank uploadId fails the upload. The server's own error code is preferred,
        // and "upload_init_failed" is used when the reply carried none.
        val uploadId = initResponse.json?.optString("uploadId")?.takeIf { it.isNotBlank() }
            ?: return@withContext MediaImageUploadResult(errorCode = initResponse.errorCode ?: "upload_init_failed")
        // Every later chunk, finish and cancel URL is built by adding a suffix to this session
        // base URL.
        val uploadBaseUrl = resolveMediaUrl("/media/images/upload/$uploadId") ?: return@withContext MediaImageUploadResult(errorCode = "invalid_base_url")

        // One buffer is reused for every chunk. readExactly returns a copy trimmed to the chunk
        // length, so the last, shorter chunk carries no stale bytes.
        val buffer = ByteArray(chunkSize)
        val stream = openStream() ?: return@withContext MediaImageUploadResult(errorCode = "cannot_open_image")
        stream.use { input ->
            var uploaded = 0L
            var remaining = sizeBytes
            var chunkIndex = 0
            // The loop ends once exactly sizeBytes bytes have been sent. Any failure inside it
            // cancels the server session before returning, so no half-finished upload is left
            // open.
            while (remaining > 0) {
                if (controller?.isCancelled == true) {
                    cancelUploadSession(mediaAuthToken, uploadBaseUrl)
                    return@withContext MediaImageUploadResult(errorCode = "cancelled")
                }
                // The last chunk takes only what is left. For example, 151,424 bytes left with a
                // 524,288 chunk size gives expected = 151,424.
                val expected = minOf(chunkSize.toLong(), remaining).toInt()
                // The stream ended before the declared size was reached, so the file is shorter
                // than sizeBytes.
                val chunk = readExactly(input, expected, buffer) ?: run {
                    cancelUploadSession(mediaAuthToken, uploadBaseUrl)
                    return@withContext MediaImageUploadResult(errorCode = "invalid_chunk_size")
                }
                // Chunk indexes start at 0 and go up by one per chunk and appear in the URL path.
                val chunkResponse = executeJsonRequest(
                    Request.Builder()
                        .url("$uploadBaseUrl/chunk/$chunkIndex")
                        .header("Authorization", "Bearer $mediaAuthToken")
                        .put(chunk.toRequestBody(OCTET_STREAM_MEDIA_TYPE))
                        .build(),
                    controller = controller
                )
                val chunkError = chunkResponse.errorCode
                if (chunkError != null) {
                    cancelUploadSession(mediaAuthToken, uploadBaseUrl)
                    return@withContext MediaImageUploadResult(errorCode = chunkError)
                }
                remaining -= chunk.size.toLong()
                uploaded += chunk.size.toLong()
                onProgress?.invoke(uploaded, sizeBytes)
                chunkIndex += 1
            }
            // If one more byte can still be read, the stream is longer than sizeBytes, and the
            // upload is abandoned rather than finished with a truncated file.
            if (input.read() != -1) {
                cancelUploadSession(mediaAuthToken, uploadBaseUrl)
                return@withContext MediaImageUploadResult(errorCode = "invalid_chunk_size")
            }
        }

        // The finish call goes through the retrying helper, because the server may have finished
        // the image even when the reply was lost or was a 5xx.
        val finishResponse = executeImageUploadFinishRequest(
            mediaAuthToken = mediaAuthToken,
            uploadBaseUrl = uploadBaseUrl,
            controller = controller
        )
        val image = finishResponse.json
            ?.optJSONObject("image")
            ?.let(::toUploadedChatImage)
        // The final progress update fires only when the reply held a valid image, so the UI does
        // not show 100% for a reply it cannot use.
        if (image != null) {
            onProgress?.invoke(sizeBytes, sizeBytes)
        }
        MediaImageUploadResult(
            image = image,
            errorCode = finishResponse.errorCode ?: if (image == null) "invalid_finish_response" else null
        )
    }

    /**
     * Lists the caller's stored files. Entries that fail toStoredFile's checks are skipped, and an
     * error or a missing array gives an empty list.
     */
    suspend fun listMyFiles(mediaAuthToken: String): MediaFilesResult = withContext(Dispatchers.IO) {
        val url = resolveMediaUrl("/media/files/me") ?: return@withContext MediaFilesResult(errorCode = "invalid_base_url")
        val response = executeJsonRequest(
            Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $mediaAuthToken")
                .get()
                .build()
        )
        MediaFilesResult(
            files = response.json?.optJSONArray("files")?.toStoredFiles().orEmpty(),
            errorCode = response.errorCode
        )
    }

    /**
     * Deletes a file by id. deletedCount is 0 whenever the reply has no such field or the request
     * failed.
     */
    suspend fun deleteFile(
        mediaAuthToken: String,
        fileId: String
    ): MediaDeleteFileResult = withContext(Dispatchers.IO) {
        val url = resolveMediaUrl("/media/files/$fileId") ?: return@withContext MediaDeleteFileResult(errorCode = "invalid_base_url")
        val response = executeJsonRequest(
            Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $mediaAuthToken")
                .delete()
                .build()
        )
        MediaDeleteFileResult(
            deletedCount = response.json?.optInt("deletedCount", 0) ?: 0,
            errorCode = response.errorCode
        )
    }

    /**
     * Fetches the public links of one file. Malformed entries are dropped, and a failure gives an
     * empty list together with the error code.
     */
    suspend fun listPublicLinks(
        mediaAuthToken: String,
        fileId: String
    ): MediaPublicLinksResult = withContext(Dispatchers.IO) {
        val url = resolveMediaUrl("/media/files/$fileId/public-links") ?: return@withContext MediaPublicLinksResult(errorCode = "invalid_base_url")
        val response = executeJsonRequest(
            Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $mediaAuthToken")
                .get()
                .build()
        )
        MediaPublicLinksResult(
            links = response.json?.optJSONArray("links")?.toPublicFileLinks().orEmpty(),
            errorCode = response.errorCode
        )
    }

    /**
     * Creates a public link for a file, with an optional expiry and an optional download limit.
     */
    suspend fun createPublicLink(
        mediaAuthToken: String,
        fileId: String,
        expiresAt: Long? = null,
        maxDownloads: Int? = null
    ): MediaPublicLinkResult = withContext(Dispatchers.IO) {
        val payload = JSONObject().apply {
            // In org.json, putting a null value removes the key, so an absent limit is left out of
            // the payload and not sent as null.
            put("expiresAt", expiresAt)
            put("maxDownloads", maxDownloads)
        }
        val url = resolveMediaUrl("/media/files/$fileId/public-link") ?: return@withContext MediaPublicLinkResult(errorCode = "invalid_base_url")
        val response = executeJsonRequest(
            Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $mediaAuthToken")
                .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
                .build()
        )
        MediaPublicLinkResult(
            publicLink = response.json
                ?.optJSONObject("publicLink")
                ?.let(::toPublicFileLink),
            errorCode = response.errorCode
        )
    }

    suspend fun deletePublicLink(
        mediaAuthToken: String,
        linkId: String
    ): MediaDeletePublicLinkResult = withContext(Dispatchers.IO) {
        // Revokes a public link. revoked is true only when the reply contains a boolean true.
        val url = resolveMediaUrl("/media/public-links/$linkId") ?: return@withContext MediaDeletePublicLinkResult(errorCode = "invalid_base_url")
        val response = executeJsonRequest(
            Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $mediaAuthToken")
                .delete()
                .build()
        )
        MediaDeletePublicLinkResult(
            revoked = response.json?.optBoolean("revoked", false) == true,
            errorCode = response.errorCode
        )
    }

    /**
     * Uploads a general file in the same init, chunk and finish order as uploadImage, but with 1
     * MiB chunks and no recipient or metadata. The finish call is sent once, with no retry.
     */
    suspend fun uploadFile(
        mediaAuthToken: String,
        fileName: String,
        mimeType: String,
        sizeBytes: Long,
        openStream: () -> InputStream?,
        controller: NetworkTransferController? = null,
        onProgress: ((Long, Long) -> Unit)? = null
    ): MediaUploadResult = withContext(Dispatchers.IO) {
        if (sizeBytes <= 0) {
            return@withContext MediaUploadResult(errorCode = "empty_file")
        }

        if (controller?.isCancelled == true) {
            return@withContext MediaUploadResult(errorCode = "cancelled")
        }
        onProgress?.invoke(0L, sizeBytes)
        // For example, 1,572,864 bytes gives a chunkSize of 1,048,576, so two chunks are sent:
        // index 0 with 1,048,576 bytes and index 1 with 524,288 bytes.
        val chunkSize = sizeBytes.coerceAtMost(DEFAULT_CHUNK_SIZE_BYTES.toLong()).toInt().coerceAtLeast(1)
        val initPayload = JSONObject()
            .put("fileName", fileName)
            .put("mimeType", mimeType)
            .put("sizeBytes", sizeBytes)
            .put("chunkSize", chunkSize)
            .toString()
        val initUrl = resolveMediaUrl("/media/files/upload/init") ?: return@withContext MediaUploadResult(errorCode = "invalid_base_url")
        val initResponse = executeJsonRequest(
            Request.Builder()
                .url(initUrl)
                .header("Authorization", "Bearer $mediaAuthToken")
                .post(initPayload.toRequestBody(JSON_MEDIA_TYPE))
                .build(),
            controller = controller
        )
        val uploadId = initResponse.json?.optString("uploadId")?.takeIf { it.isNotBlank() }
            ?: return@withContext MediaUploadResult(errorCode = initResponse.errorCode ?: "upload_init_failed")
        val uploadBaseUrl = resolveMediaUrl("/media/files/upload/$uploadId") ?: return@withContext MediaUploadResult(errorCode = "invalid_base_url")

        val buffer = ByteArray(chunkSize)
        val stream = openStream() ?: return@withContext MediaUploadResult(errorCode = "cannot_open_file")
        stream.use { input ->
            var remaining = sizeBytes
            var uploaded = 0L
            var chunkIndex = 0
            while (remaining > 0) {
                if (controller?.isCancelled == true) {
                    cancelUploadSession(mediaAuthToken, uploadBaseUrl)
                    return@withContext MediaUploadResult(errorCode = "cancelled")
                }
                val expected = minOf(chunkSize.toLong(), remaining).toInt()
                val chunk = readExactly(input, expected, buffer) ?: run {
                    cancelUploadSession(mediaAuthToken, uploadBaseUrl)
                    return@withContext MediaUploadResult(errorCode = "invalid_chunk_size")
                }
                val chunkResponse = executeJsonRequest(
                    Request.Builder()
                        .url("$uploadBaseUrl/chunk/$chunkIndex")
                        .header("Authorization", "Bearer $mediaAuthToken")
                        .put(chunk.toRequestBody(OCTET_STREAM_MEDIA_TYPE))
                        .build(),
                    controller = controller
                )
                if (chunkResponse.errorCode != null) {
                    cancelUploadSession(mediaAuthToken, uploadBaseUrl)
                    return@withContext MediaUploadResult(errorCode = chunkResponse.errorCode)
                }
                remaining -= chunk.size.toLong()
                uploaded += chunk.size.toLong()
                onProgress?.invoke(uploaded, sizeBytes)
                chunkIndex += 1
            }
            if (input.read() != -1) {
                cancelUploadSession(mediaAuthToken, uploadBaseUrl)
                return@withContext MediaUploadResult(errorCode = "invalid_chunk_size")
            }
        }

        val finishResponse = executeJsonRequest(
            Request.Builder()
                .url("$uploadBaseUrl/finish")
                .header("Authorization", "Bearer $mediaAuthToken")
                .post(EMPTY_JSON_BODY)
                .build(),
            controller = controller
        )

        // The final progress update depends only on the finish reply having no error, even if the
        // file object in it cannot be parsed.
        if (finishResponse.errorCode == null) {
            onProgress?.invoke(sizeBytes, sizeBytes)
        }

        MediaUploadResult(
            file = finishResponse.json?.optJSONObject("file")?.let(::toStoredFile),
            errorCode = finishResponse.errorCode
        )
    }

    /**
     * Best-effort cancel of a server upload session. Every failure is swallowed so the caller's
     * original error code is returned, and the response is closed so the connection is released.
     * The call is not attached to the controller, so it still goes out after the user cancels.
     */
    private fun cancelUploadSession(mediaAuthToken: String, uploadBaseUrl: String) {
        runCatching {
            client.newCall(
                Request.Builder()
                    .url("$uploadBaseUrl/cancel")
                    .header("Authorization", "Bearer $mediaAuthToken")
                    .post(EMPTY_JSON_BODY)
                    .build()
            ).execute().close()
        }
    }

    // Retries the finish call while the outcome is ambiguous (network error, timeout or 5xx).
    private suspend fun executeImageUploadFinishRequest(
        mediaAuthToken: String,
        uploadBaseUrl: String,
        controller: NetworkTransferController?
    ): JsonResponse {
        // Stays null only if no attempt ran, which cannot happen while IMAGE_FINISH_ATTEMPTS is
        // positive. "network_error" is the fallback for that case.
        var lastResponse: JsonResponse? = null
        // With 3 attempts and a 700 ms pause, a finish that keeps failing waits at most 1.4
        // seconds in total, because no pause follows the last attempt.
        repeat(IMAGE_FINISH_ATTEMPTS) { attemptIndex ->
            if (controller?.isCancelled == true) {
                return JsonResponse(errorCode = "cancelled")
            }
            val response = executeJsonRequest(
                Request.Builder()
                    .url("$uploadBaseUrl/finish")
                    .header("Authorization", "Bearer $mediaAuthToken")
                    .post(EMPTY_JSON_BODY)
                    .build(),
                controller = controller
            )
            lastResponse = response
            // Success and definite failures, such as 4xx codes or server error codes, are returned
            // at once. Only ambiguous outcomes are tried again.
            if (!isAmbiguousImageFinishError(response.errorCode)) {
                return response
            }
            if (attemptIndex < IMAGE_FINISH_ATTEMPTS - 1) {
                delay(IMAGE_FINISH_RETRY_DELAY_MS)
            }
        }
        return lastResponse ?: JsonResponse(errorCode = "network_error")
    }

    /**
     * Runs one blocking request and turns the result into either parsed JSON or an error code. A
     * successful result needs both a 2xx status and "status":"success" in the body. A successful
     * result therefore always has json set and errorCode null.
     */
    private fun executeJsonRequest(request: Request, controller: NetworkTransferController? = null): JsonResponse {
        return try {
            val call = client.newCall(request)
            // The call is handed to the controller while it runs and is always detached in
            // finally, even when the call throws.
            controller?.attach(call)
            try {
                call.execute().use { response ->
                    val body = response.body?.string()?.takeIf { it.isNotBlank() }
                    val json = body?.let(::JSONObject)
                    val status = json?.optString("status").orEmpty()
                    // For example, a 200 reply with {"status":"error","errorCode":"quota"} gives
                    // "quota", and a 500 reply with an empty body gives "http_500".
                    if (!response.isSuccessful || status != "success") {
                        JsonResponse(errorCode = json?.optString("errorCode")?.takeIf { it.isNotBlank() } ?: "http_${response.code}")
                    } else {
                        JsonResponse(json = json)
                    }
                }
            } finally {
                controller?.detach(call)
            }
        } catch (_: Throwable) {
            // An exception caused by the user cancelling is reported as "cancelled" and not as a
            // network failure.
            if (controller?.isCancelled == true) {
                JsonResponse(errorCode = "cancelled")
            } else {
                JsonResponse(errorCode = "network_error")
            }
        }
    }

    /**
     * Treats a missing reply, a timeout (408) or any 5xx as ambiguous. For example, "http_503"
     * gives true, while "http_404" or "upload_not_found" gives false, because the latter has no
     * numeric status after the prefix.
     */
    private fun isAmbiguousImageFinishError(errorCode: String?): Boolean {
        if (errorCode == null) return false
        if (errorCode == "network_error" || errorCode == "http_408") return true
        val statusCode = errorCode.removePrefix("http_").toIntOrNull() ?: return false
        return statusCode in 500..599
    }

    // Derives the HTTP(S) media endpoint from the WebSocket base URL.
    private fun resolveMediaUrl(path: String): String? {
        // MEDIA_WS_BASE_URL is read on every call, so the media URL follows any change in the
        // socket URL. An address that cannot be parsed or has no host gives null.
        val wsUri = runCatching { URI(MEDIA_WS_BASE_URL) }.getOrNull() ?: return null
        val host = wsUri.host ?: return null
        val scheme = when (wsUri.scheme?.lowercase(Locale.getDefault())) {
            "ws" -> "http"
            "wss" -> "https"
            "http", "https" -> wsUri.scheme.lowercase(Locale.getDefault())
            else -> return null
        }
        return runCatching {
            // Only the user info, host and port are kept from the base URL. Its path, query and
            // fragment are dropped, and a port of -1 is left out of the result.
            URI(
                scheme,
                wsUri.userInfo,
                host,
                wsUri.port,
                if (path.startsWith("/")) path else "/$path",
                null,
                null
            ).toString()
        }.getOrNull()
    }

    /**
     * Skips array items that are not objects or that toStoredFile rejects, so one bad entry does
     * not fail the whole list.
     */
    private fun JSONArray.toStoredFiles(): List<StoredFile> = buildList {
        for (i in 0 until length()) {
            val item = optJSONObject(i) ?: continue
            toStoredFile(item)?.let(::add)
        }
    }

    private fun JSONArray.toPublicFileLinks(): List<PublicFileLink> = buildList {
        for (i in 0 until length()) {
            val item = optJSONObject(i) ?: continue
            toPublicFileLink(item)?.let(::add)
        }
    }

    private fun toStoredFile(json: JSONObject): StoredFile? {
        // The id, name and MIME type must not be blank, the size must be zero or more, and
        // createdAt must be positive, or the entry is rejected. A negative shareCount is raised to
        // 0.
        val fileId = json.optString("fileId").takeIf { it.isNotBlank() } ?: return null
        val fileName = json.optString("fileName").takeIf { it.isNotBlank() } ?: return null
        val mimeType = json.optString("mimeType").takeIf { it.isNotBlank() } ?: return null
        val sizeBytes = json.optLong("sizeBytes", -1L)
        val createdAt = json.optLong("createdAt", 0L)
        if (sizeBytes < 0L || createdAt <= 0L) return null
        return StoredFile(
            fileId = fileId,
            fileName = fileName,
            mimeType = mimeType,
            sizeBytes = sizeBytes,
            createdAt = createdAt,
            shareCount = json.optInt("shareCount", 0).coerceAtLeast(0),
            downloadPath = json.optString("downloadPath").takeIf { it.isNotBlank() }
        )
    }

    private fun toUploadedChatImage(json: JSONObject): UploadedChatImage? {
        // A valid image needs non-blank id, name, MIME type and downloadPath, a size of zero or
        // more, and positive sent, received and expiry times. Width and height count only when
        // they are above zero.
        val serverImageId = json.optString("serverImageId").takeIf { it.isNotBlank() } ?: return null
        val fileName = json.optString("fileName").takeIf { it.isNotBlank() } ?: return null
        val mimeType = json.optString("mimeType").takeIf { it.isNotBlank() } ?: return null
        val sizeBytes = json.optLong("sizeBytes", -1L)
        val sentAt = json.optLong("sentAt", 0L)
        val serverReceivedAt = json.optLong("serverReceivedAt", 0L)
        val expiresAt = json.optLong("expiresAt", 0L)
        val downloadPath = json.optString("downloadPath").takeIf { it.isNotBlank() } ?: return null
        if (sizeBytes < 0L || sentAt <= 0L || serverReceivedAt <= 0L || expiresAt <= 0L) return null
        return UploadedChatImage(
            serverImageId = serverImageId,
            clientMessageId = json.optString("clientMessageId").takeIf { it.isNotBlank() },
            deliveryStatus = json.optString("deliveryStatus").takeIf { it.isNotBlank() },
            fileName = fileName,
            mimeType = mimeType,
            sizeBytes = sizeBytes,
            width = json.optInt("width").takeIf { it > 0 },
            height = json.optInt("height").takeIf { it > 0 },
            thumbnail = json.optString("thumbnail").takeIf { it.isNotBlank() },
            blurHash = json.optString("blurHash").takeIf { it.isNotBlank() },
            sentAt = sentAt,
            serverReceivedAt = serverReceivedAt,
            expiresAt = expiresAt,
            downloadPath = downloadPath
        )
    }

    private fun toPublicFileLink(json: JSONObject): PublicFileLink? {
        // A link needs an id, a downloadPath, a positive createdAt and a downloadCount that is
        // present and not negative.
        val id = json.optString("id").takeIf { it.isNotBlank() } ?: return null
        val downloadPath = json.optString("downloadPath").takeIf { it.isNotBlank() } ?: return null
        val createdAt = json.optLong("createdAt", 0L)
        val downloadCount = json.optInt("downloadCount", -1)
        if (createdAt <= 0L || downloadCount < 0) return null
        return PublicFileLink(
            id = id,
            fileId = json.optString("fileId").takeIf { it.isNotBlank() },
            downloadPath = downloadPath,
            expiresAt = if (json.has("expiresAt") && !json.isNull("expiresAt")) json.optLong("expiresAt") else null,
            maxDownloads = json.optInt("maxDownloads").takeIf {
                // maxDownloads is kept only when it is present, not null and positive. A value of
                // 0 is treated as no limit.
                json.has("maxDownloads") && !json.isNull("maxDownloads") && it > 0
            },
            downloadCount = downloadCount,
            revokedAt = if (json.has("revokedAt") && !json.isNull("revokedAt")) json.optLong("revokedAt") else null,
            createdAt = createdAt
        )
    }

    /**
     * Holds the result of executeJsonRequest. Its success path fills only json and its error path
     * fills only errorCode.
     */
    private data class JsonResponse(
        val json: JSONObject? = null,
        val errorCode: String? = null
    )

    /**
     * Fills the buffer until exactly expectedSize bytes are read, looping because read may return
     * fewer bytes than asked. It returns null if the stream ends first, and otherwise returns a
     * new array of exactly that length.
     */
    private fun readExactly(
        input: InputStream,
        expectedSize: Int,
        buffer: ByteArray
    ): ByteArray? {
        var offset = 0
        while (offset < expectedSize) {
            val read = input.read(buffer, offset, expectedSize - offset)
            if (read == -1) return null
            offset += read
        }
        return buffer.copyOf(expectedSize)
    }

    companion object {
        /**
         * Chunk sizes are 1 MiB (1,048,576 bytes) for general files and 512 KiB (524,288 bytes)
         * for chat images.
         */
        private const val DEFAULT_CHUNK_SIZE_BYTES = 1024 * 1024
        private const val DEFAULT_IMAGE_CHUNK_SIZE_BYTES = 512 * 1024
        private const val IMAGE_FINISH_ATTEMPTS = 3
        private const val IMAGE_FINISH_RETRY_DELAY_MS = 700L
        private val MEDIA_WS_BASE_URL get() = WebSocketClient.SOCKET_URL
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        private val OCTET_STREAM_MEDIA_TYPE = "application/octet-stream".toMediaType()
        /**
         * A single empty JSON body object is shared by the finish and cancel requests.
         */
        private val EMPTY_JSON_BODY = "{}".toRequestBody(JSON_MEDIA_TYPE)
    }
}
