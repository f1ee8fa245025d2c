/*
 * Holds one search hit, which can be a user or a channel and shows a subtitle to match.
 */
package com.meltanex.app.data.model

data class UserSearchResult(
    val nickname: String,
    val bio: String,
    val entityType: String = "user",
    val title: String = "",
    val description: String = "",
    val isVerified: Boolean = false,
    val isOfficial: Boolean = false
) {
    /**
     * A hit counts as a channel by its type or by a nickname starting with an ampersand.
     */
    val isChannel: Boolean
        get() = entityType == "channel" || nickname.startsWith("&")

    val subtitle: String
        get() = if (isChannel) description else bio
}
