/*
 * Holds a list of StoredFile, empty by default, plus an optional error code.
 */
package com.meltanex.app.data.network

data class MediaFilesResult(
    val files: List<StoredFile> = emptyList(),
    val errorCode: String? = null
)
