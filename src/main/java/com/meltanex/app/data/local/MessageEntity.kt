/*
 * A stored chat message as a Room row, copied per ownerNickname. It keeps client and server ids,
 * media details, delivery status and timestamps, and both the local file path and the remote URL.
 */
package com.meltanex.app.data.local

import androidx.room.Entity
import androidx.room.Index

/**
 * The composite key lets the same message id exist once for each owner.
 */
@Entity(
    tableName = "messages",
    primaryKeys = ["id", "ownerNickname"],
    indices = [Index(value = ["chatId"]), Index(value = ["clientMessageId"]), Index(value = ["ownerNickname"])]
)
data class MessageEntity(
    val id: String,
    val ownerNickname: String,
    val chatId: String,
    val clientMessageId: String?,
    val serverMessageId: String?,
    val type: String,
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
