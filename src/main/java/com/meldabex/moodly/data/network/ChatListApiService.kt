package com.meldabex.moodly.data.network

import com.meldabex.moodly.data.model.ChatItem
import retrofit2.http.GET
import retrofit2.http.Path

/** The user's chat list. */
interface ChatListApiService {
    @GET("api/chats")
    suspend fun getChats(): List<ChatItem>

    @GET("api/chats/{chatId}")
    suspend fun getChat(@Path("chatId") chatId: String): ChatItem
}
