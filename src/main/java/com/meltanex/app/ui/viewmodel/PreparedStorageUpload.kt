/*
 * Groups a storage upload's client file id, file details, source Uri and file data string.
 */
package com.meltanex.app.ui.viewmodel

import android.net.Uri

data class PreparedStorageUpload(
    val clientFileId: String,
    val fileName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val uri: Uri,
    val fileData: String,
)
