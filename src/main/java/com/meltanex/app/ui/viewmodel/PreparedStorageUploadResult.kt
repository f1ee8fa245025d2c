/*
 * Pairs an optional prepared upload with an optional error message; both default to null.
 */
package com.meltanex.app.ui.viewmodel

data class PreparedStorageUploadResult(
    val upload: PreparedStorageUpload? = null,
    val errorMessage: String? = null,
)
