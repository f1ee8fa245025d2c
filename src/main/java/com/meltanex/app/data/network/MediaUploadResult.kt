/*
 * Holds an optional StoredFile and an optional error code, both null by default.
 */
package com.meltanex.app.data.network

data class MediaUploadResult(
    val file: StoredFile? = null,
    val errorCode: String? = null
)
