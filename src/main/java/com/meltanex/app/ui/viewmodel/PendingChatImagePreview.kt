/*
 * A chat image described by name, optional type and size, and local path.
 */
package com.meltanex.app.ui.viewmodel

data class PendingChatImagePreview(
    val fileName: String,
    val mimeType: String?,
    val sizeBytes: Long?,
    val localPath: String,
)
