package com.meltanex.app.data.model

/**
 * Публичный профиль пользователя
 */
data class UserProfile(
    val nickname: String,
    val bio: String,
    val isVerified: Boolean = false,
    val isBanned: Boolean = false,
    val bannedUntil: Long? = null,
    val banReason: String = ""
)
