/*
 * Holds one image record received from the server as an immutable value.
 */
package com.meltanex.app.data.network

/**
 * Width, height, thumbnail and blurHash may be null, as may clientMessageId and to.
 */
data class IncomingServerImage(
    val serverImageId: String,
    val clientMessageId: String?,
    val from: String,
    val to: String?,
    val fileName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val width: Int?,
    val height: Int?,
    val thumbnail: String?,
    val blurHash: String?,
    val sentAt: Long,
    val serverReceivedAt: Long,
    val expiresAt: Long,
    val downloadPath: String
)
