package com.ixronex.oriko.storage.cache

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Локальная база: кэш диалогов и сообщений и очередь неподтверждённых исходящих.
 */
@Database(
    entities = [CachedConversationEntity::class, CachedMessageEntity::class, PendingMessageEntity::class],
    version = 1,
    exportSchema = false,
)
/**
 * With version 1 and no exported schema, any entity change needs a version bump and a migration
 * before existing databases open.
 */
abstract class OrikoDatabase : RoomDatabase() {
    abstract fun chatCacheDao(): ChatCacheDao
    abstract fun pendingMessageDao(): PendingMessageDao
}
