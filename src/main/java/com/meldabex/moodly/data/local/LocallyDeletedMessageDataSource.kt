package com.meldabex.moodly.data.local

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/** The ids of messages the user deleted on this device, kept per chat in SharedPreferences. */
@Singleton
class LocallyDeletedMessageDataSource @Inject constructor(
    @ApplicationContext context: Context
) {
    private val prefs = context.getSharedPreferences("locally_deleted_messages", Context.MODE_PRIVATE)

    fun loadDeletedMessageIds(chatId: String): Set<String> =
        prefs.getStringSet(key(chatId), emptySet()).orEmpty().toSet()

    /** Adds [ids] to the chat's deleted ids and returns all of them. */
    fun markDeleted(chatId: String, ids: List<String>): Set<String> = synchronized(this) {
        val all = loadDeletedMessageIds(chatId) + ids
        prefs.edit().putStringSet(key(chatId), all).apply()
        all
    }

    private fun key(chatId: String) = "chat_$chatId"
}
