package com.meldabex.moodly.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldabex.moodly.core.Resource
import com.meldabex.moodly.data.model.ChatItem
import com.meldabex.moodly.data.repository.ChatRepository
import com.meldabex.moodly.ui.chat.ChatRefreshCoordinator
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

data class HomeUiState(
    val chats: List<ChatItem> = emptyList(),
    val isLoading: Boolean = false,
    val errorMessage: String? = null
)

/** The chat list of Home: the repository's local copy, reloaded on request. */
@HiltViewModel
class HomeViewModel @Inject constructor(
    private val chatRepository: ChatRepository,
    chatRefreshCoordinator: ChatRefreshCoordinator
) : ViewModel() {
    private val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            chatRepository.localChats.collect { chats -> _uiState.update { it.copy(chats = chats) } }
        }
        viewModelScope.launch {
            chatRefreshCoordinator.listReloads.collect { load() }
        }
    }

    fun load() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            val result = chatRepository.getChats()
            _uiState.update { it.copy(isLoading = false, errorMessage = (result as? Resource.Error)?.message) }
        }
    }
}
