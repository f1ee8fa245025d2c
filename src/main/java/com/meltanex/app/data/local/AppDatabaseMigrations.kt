package com.meltanex.app.data.local

import androidx.room.migration.Migration

object AppDatabaseMigrations {
    /**
     * No earlier schema is known, so there is no step to version 14; a fresh install needs none.
     */
    val ALL: Array<Migration> = emptyArray()
}
