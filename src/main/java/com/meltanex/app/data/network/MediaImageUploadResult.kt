/*
 * Holds an optional UploadedChatImage and an optional error code, both null by default.
 */
package com.meltanex.app.data.network

data class MediaImageUploadResult(
    val image: UploadedChatImage? = null,
    val errorCode: String? = null
)
