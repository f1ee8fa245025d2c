/*
 * Pairs a revoked flag, which is false by default, with an optional error code.
 */
package com.meltanex.app.data.network

data class MediaDeletePublicLinkResult(
    val revoked: Boolean = false,
    val errorCode: String? = null
)
