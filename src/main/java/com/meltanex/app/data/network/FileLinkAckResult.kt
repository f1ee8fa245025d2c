/*
 * Server reply to a sent file link, matched by client message id; its server-side fields may be
 * null.
 */
package com.meltanex.app.data.network

data class FileLinkAckResult(
    val clientMessageId: String,
    val status: String,
    val serverFileLinkId: String?,
    val serverReceivedAt: Long?,
    val downloadPath: String?,
    val errorCode: String?
)
