/*
 * Server reply to a sent image, matched by client message id; its server-side fields may be null.
 */
package com.meltanex.app.data.network

data class ImageAckResult(
    val clientMessageId: String,
    val status: String,
    val serverImageId: String?,
    val serverReceivedAt: Long?,
    val errorCode: String?
)
