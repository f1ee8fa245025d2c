/*
 * Holds a public download link's state: path, optional expiry, download cap, count and revocation.
 */
package com.meltanex.app.data.network

data class PublicFileLink(
    val id: String,
    val fileId: String?,
    val downloadPath: String,
    val expiresAt: Long?,
    val maxDownloads: Int?,
    val downloadCount: Int,
    val revokedAt: Long?,
    val createdAt: Long
)
