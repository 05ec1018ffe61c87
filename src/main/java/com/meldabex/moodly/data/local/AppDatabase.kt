/*
 * Room database for the chat message cache. Hilt provides one shared instance and hands out its
 * DAO.
 */
package com.meldabex.moodly.data.local

import android.content.Context
import androidx.room.*
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/** The app's local database: the chat message cache. */
@Database(entities = [MessageEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun messageDao(): MessageDao
}

@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {
    /**
     * Singleton scope means every injection point shares one database instance built on
     * "moodly.db".
     */
    @Provides
    @Singleton
    fun appDatabase(@ApplicationContext context: Context): AppDatabase =
        Room.databaseBuilder(context, AppDatabase::class.java, "moodly.db").build()

    /**
     * Unscoped: each request asks the singleton database for its DAO.
     */
    @Provides
    fun messageDao(database: AppDatabase): MessageDao = database.messageDao()
}
