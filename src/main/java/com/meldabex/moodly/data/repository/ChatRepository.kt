package com.meldabex.moodly.data.repository

import com.meldabex.moodly.core.Resource
import com.meldabex.moodly.data.model.ChatItem
import com.meldabex.moodly.data.network.HomeApiService
import com.meldabex.moodly.data.network.toUserFacingMessage
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow

/** The answer of [block], or its failure with the message for the user. */
internal suspend fun <T> resourceOf(block: suspend () -> T): Resource<T> = try {
    Resource.success(block())
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    Resource.error(throwable = e, message = e.toUserFacingMessage())
}

/** The user's chats; keeps the last loaded list, which Home shows. */
@Singleton
class ChatRepository @Inject constructor(private val api: HomeApiService) {
    val localChats = MutableStateFlow<List<ChatItem>>(emptyList())

    suspend fun getChats(): Resource<List<ChatItem>> = resourceOf { api.getChats().also { localChats.value = it } }

    suspend fun getChat(chatId: String): Resource<ChatItem> = resourceOf { api.getChat(chatId) }

    /** Starts the chat with the role, or reopens the one the user already has. */
    suspend fun startChat(roleId: String): Resource<ChatItem> = resourceOf { api.startChat(roleId) }

    suspend fun clearLocalChatList() {
        localChats.value = emptyList()
    }
}
