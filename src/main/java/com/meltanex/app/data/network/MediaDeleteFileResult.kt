/*
 * Holds a deleted count and an optional error code, which default to zero and null.
 */
package com.meltanex.app.data.network

data class MediaDeleteFileResult(
    val deletedCount: Int = 0,
    val errorCode: String? = null
)
