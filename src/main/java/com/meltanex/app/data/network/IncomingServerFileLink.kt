/*
 * Holds one file link received from the server as an immutable value with generated equality and
 * copy.
 */
package com.meltanex.app.data.network

/**
 * Only clientMessageId and to may be null; every other field must be supplied.
 */
data class IncomingServerFileLink(
    val serverFileLinkId: String,
    val fileId: String,
    val clientMessageId: String?,
    val from: String,
    val to: String?,
    val fileName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val sentAt: Long,
    val serverReceivedAt: Long,
    val downloadPath: String
)
