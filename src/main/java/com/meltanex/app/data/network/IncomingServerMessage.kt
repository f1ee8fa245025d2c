/*
 * Holds one text message received from the server; clientMessageId and to may be null.
 */
package com.meltanex.app.data.network

data class IncomingServerMessage(
    val serverMessageId: String,
    val clientMessageId: String?,
    val from: String,
    val to: String?,
    val text: String,
    val sentAt: Long,
    val serverReceivedAt: Long
)
