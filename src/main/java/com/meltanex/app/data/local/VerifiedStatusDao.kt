/*
 * Room access to per-account verification flags: a Flow of all rows for one owner nickname, plus
 * single and batch writes that replace any row with the same primary key.
 */
package com.meltanex.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface VerifiedStatusDao {
    @Query("SELECT * FROM verified_statuses WHERE ownerNickname = :ownerNickname")
    fun observeVerifiedStatuses(ownerNickname: String): Flow<List<VerifiedStatusEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertVerifiedStatus(status: VerifiedStatusEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertVerifiedStatuses(statuses: List<VerifiedStatusEntity>)
}
