/*
 * Room row recording whether one entityKey is verified for an owner nickname, one row per pair,
 * with an updatedAt time.
 */
package com.meltanex.app.data.local

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "verified_statuses",
    primaryKeys = ["ownerNickname", "entityKey"],
    indices = [Index("ownerNickname")]
)
data class VerifiedStatusEntity(
    val ownerNickname: String,
    val entityKey: String,
    val isVerified: Boolean,
    val updatedAt: Long,
)
