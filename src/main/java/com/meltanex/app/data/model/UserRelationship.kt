/*
 * Mute and block flags for the user named by nickname.
 */
package com.meltanex.app.data.model

data class UserRelationship(
    val nickname: String,
    val isMuted: Boolean,
    val isBlocked: Boolean,
    val isBlockedByTarget: Boolean,
    val hasBlockingRelation: Boolean
)
