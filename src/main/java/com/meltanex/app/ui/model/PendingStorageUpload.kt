/*
 * Describes one upload still in progress: its client file id, name, byte size and progress, which
 * starts at 0.
 */
package com.meltanex.app.ui.model

data class PendingStorageUpload(
    val clientFileId: String,
    val fileName: String,
    val sizeBytes: Long,
    val progress: Float = 0f,
)
