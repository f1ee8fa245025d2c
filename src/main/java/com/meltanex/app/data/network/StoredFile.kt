/*
 * Immutable record of one stored file's metadata.
 */
package com.meltanex.app.data.network

/**
 * Only downloadPath may be null.
 */
data class StoredFile(
    val fileId: String,
    val fileName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val createdAt: Long,
    val shareCount: Int,
    val downloadPath: String?
)
