/*
 * Immutable record of one chat message: type selects TEXT, IMAGE or FILE, and the file and image
 * fields are nullable for messages that lack them.
 */
package com.meltanex.app.data.model

/**
 * Generated equals, hashCode and copy cover all nineteen properties, so two messages that differ
 * only in status are unequal.
 */
data class Message(
    val id: String,
    val chatId: String,
    val clientMessageId: String?,
    val serverMessageId: String?,
    val type: MessageType,
    val text: String,
    val fileName: String?,
    val mimeType: String?,
    val sizeBytes: Long?,
    val imageWidth: Int?,
    val imageHeight: Int?,
    val imageThumbnail: String?,
    val imageBlurHash: String?,
    val localPath: String?,
    val remoteUrl: String?,
    val isMine: Boolean,
    val sentAt: Long,
    val serverReceivedAt: Long?,
    val status: String
)
