/*
 * Holds a prepared chat image's file details, optional dimensions and preview strings, plus its
 * local path.
 */
package com.meltanex.app.ui.viewmodel

data class PreparedChatImage(
    val fileName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val width: Int?,
    val height: Int?,
    val thumbnail: String?,
    val blurHash: String?,
    val localPath: String,
)
