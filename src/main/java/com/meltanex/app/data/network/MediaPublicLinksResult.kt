/*
 * Holds a list of PublicFileLink, empty by default, with an optional error code.
 */
package com.meltanex.app.data.network

data class MediaPublicLinksResult(
    val links: List<PublicFileLink> = emptyList(),
    val errorCode: String? = null
)
