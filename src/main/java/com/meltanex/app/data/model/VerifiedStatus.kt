/*
 * Records whether one entity key is verified, with its update time.
 */
package com.meltanex.app.data.model

data class VerifiedStatus(
    val entityKey: String,
    val isVerified: Boolean,
    val updatedAt: Long
)
