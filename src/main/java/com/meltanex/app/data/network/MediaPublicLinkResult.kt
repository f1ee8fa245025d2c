/*
 * Holds an optional PublicFileLink and an optional error code, both null by default.
 */
package com.meltanex.app.data.network

data class MediaPublicLinkResult(
    val publicLink: PublicFileLink? = null,
    val errorCode: String? = null
)
