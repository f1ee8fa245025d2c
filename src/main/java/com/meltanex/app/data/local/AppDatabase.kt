package com.meltanex.app.data.local

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * There is no Room annotation processor in this build: AppDatabase_Impl and the DAO _Impl classes
 * beside it are the generated code, and Room finds AppDatabase_Impl by its name.
 */
@Database(
    entities = [
        ChatEntity::class,
        MessageEntity::class,
        SecretChatEntity::class,
        SecretMessageEntity::class,
        VerifiedStatusEntity::class,
    ],
    version = 14,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun chatDao(): ChatDao

    abstract fun messageDao(): MessageDao

    abstract fun secretChatDao(): SecretChatDao

    abstract fun secretMessageDao(): SecretMessageDao

    abstract fun verifiedStatusDao(): VerifiedStatusDao
}
