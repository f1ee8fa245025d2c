/*
 * Holds an invite code with its remaining and maximum use counts.
 */
package com.meltanex.app.data.network

data class InviteInfo(
    val code: String,
    val usesLeft: Int,
    val maxUses: Int
)
