package com.meldabex.moodly.data.repository

import com.meldabex.moodly.core.Resource
import com.meldabex.moodly.data.model.ChatItem
import com.meldabex.moodly.data.network.ChatListApiService
import com.meldabex.moodly.data.network.RoleApiService
import com.meldabex.moodly.data.network.toUserFacingMessage
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The user's chats. Keeps a local in-memory copy of the last loaded list. */
@Singleton
class ChatRepository @Inject constructor(
    private val chatListApiService: ChatListApiService,
    private val roleApiService: RoleApiService
) {
    private val _localChats = MutableStateFlow<List<ChatItem>>(emptyList())
    val localChats: StateFlow<List<ChatItem>> = _localChats.asStateFlow()

    suspend fun getChats(): Resource<List<ChatItem>> = request {
        chatListApiService.getChats().also { _localChats.value = it }
    }

    suspend fun getChat(chatId: String): Resource<ChatItem> = request { chatListApiService.getChat(chatId) }

    /** Starts the chat with the role, or reopens the one the user already has. */
    suspend fun startChat(roleId: String): Resource<ChatItem> = request { roleApiService.startChat(roleId) }

    suspend fun clearLocalChatList() {
        _localChats.value = emptyList()
    }

    private suspend fun <T> request(block: suspend () -> T): Resource<T> = try {
        Resource.success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Resource.error(throwable = e, message = e.toUserFacingMessage())
    }
}
