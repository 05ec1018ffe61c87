/*
 * Exposes the home chat list by reading the repository's localChats flow, and asks the repository
 * for chats again on demand and whenever the refresh coordinator emits a list reload. This class
 * keeps only the error text and does not use the result data itself.
 */
package com.meldabex.moodly.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldabex.moodly.core.Resource
import com.meldabex.moodly.data.repository.ChatRepository
import com.meldabex.moodly.ui.chat.ChatRefreshCoordinator
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** Home's chat list: the repository's last loaded list, reloaded on request. */
@HiltViewModel
class HomeViewModel @Inject constructor(
    private val chatRepository: ChatRepository,
    chatRefreshCoordinator: ChatRefreshCoordinator
) : ViewModel() {
    val chats = chatRepository.localChats
    val errorMessage = MutableStateFlow<String?>(null)

    init {
        // The collection lives in viewModelScope, so reloads stop once the ViewModel is cleared.
        viewModelScope.launch { chatRefreshCoordinator.listReloads.collect { load() } }
    }

    fun load() {
        // Success and Loading both write null, so each load clears the previous error.
        viewModelScope.launch { errorMessage.value = (chatRepository.getChats() as? Resource.Error)?.message }
    }
}
