/*
 * Carries one uploaded chat image's server and client ids, file details, optional dimensions and
 * previews, three timestamps and download path as one immutable value.
 */
package com.meltanex.app.data.network

data class UploadedChatImage(
    val serverImageId: String,
    val clientMessageId: String?,
    val deliveryStatus: String?,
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
