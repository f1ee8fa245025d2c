/*
 * Holds one user's nickname, bio and creation time for relationship lists.
 */
package com.meltanex.app.data.model

data class UserRelationshipListItem(
    val nickname: String,
    val bio: String,
    val createdAt: Long
)
