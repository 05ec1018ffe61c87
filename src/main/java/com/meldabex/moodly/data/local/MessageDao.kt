/*
 * Queries on the cached messages table, keyed by chat id and message id. Pages are read newest
 * first and ordered by (createdAt, messageId), so messages with the same timestamp still have a
 * strict order.
 */
package com.meldabex.moodly.data.local

import androidx.room.*

@Dao
interface MessageDao {
    // The delete is limited to this chat, so the same message id cached under another chat stays.
    @Query("DELETE FROM messages WHERE chatId = :chatId AND messageId IN (:ids)")
    suspend fun deleteByMessageIds(chatId: String, ids: List<String>)

    // REPLACE overwrites the row with the same chatId and messageId, so refetching a message
    // updates it instead of failing.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(entities: List<MessageEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: MessageEntity)

    /** The newest [limit] rows, newest first (the caller sorts them). */
    @Query("SELECT * FROM messages WHERE chatId = :chatId ORDER BY createdAt DESC, messageId DESC LIMIT :limit")
    suspend fun getLatest(chatId: String, limit: Int): List<MessageEntity>

    /** The [limit] rows just older than [beforeId]; none when that row is not cached. */
    @Query(
        "SELECT m.* FROM messages m JOIN messages b ON b.chatId = m.chatId AND b.messageId = :beforeId " +
            "WHERE m.chatId = :chatId AND (m.createdAt < b.createdAt OR (m.createdAt = b.createdAt AND m.messageId < b.messageId)) " +
            "ORDER BY m.createdAt DESC, m.messageId DESC LIMIT :limit"
    )
    // The self-join reads the cursor row's createdAt. For a cursor at time 100 with id "m5", rows
    // at 100 with id "m4" or at 99 qualify, and "m6" at 100 does not. Ids compare as strings.
    suspend fun getBefore(chatId: String, beforeId: String, limit: Int): List<MessageEntity>

    @Query("SELECT * FROM messages WHERE chatId = :chatId AND messageId = :messageId LIMIT 1")
    suspend fun getByMessageId(chatId: String, messageId: String): MessageEntity?
}
