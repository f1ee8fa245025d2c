/*
 * Profile fields plus moderation state; constructors omitting it get isVerified and isBanned false
 * and bannedUntil null.
 */
package com.meltanex.app.data.model

data class ProfileSettings(
    val nickname: String,
    val bio: String,
    val searchVisibility: String,
    val isVerified: Boolean = false,
    val isBanned: Boolean = false,
    val bannedUntil: Long? = null,
    val banReason: String = ""
)
