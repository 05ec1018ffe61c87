package com.meldabex.moodly.ui.roles

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldabex.moodly.core.Resource
import com.meldabex.moodly.data.model.RoleItem
import com.meldabex.moodly.data.repository.ChatRepository
import com.meldabex.moodly.data.repository.RoleRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

data class RoleUiState(
    val role: RoleItem? = null,
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
    val errorMessage: String? = null
)

/** One role: its profile and share card, starting its chat, creating and editing the user's own role. */
@HiltViewModel
class RoleViewModel @Inject constructor(
    private val roleRepository: RoleRepository,
    private val chatRepository: ChatRepository
) : ViewModel() {
    private val _uiState = MutableStateFlow(RoleUiState())
    val uiState: StateFlow<RoleUiState> = _uiState.asStateFlow()

    fun load(roleId: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            when (val result = roleRepository.getRole(roleId)) {
                is Resource.Success -> _uiState.update { it.copy(role = result.data, isLoading = false) }
                is Resource.Error -> _uiState.update { it.copy(isLoading = false, errorMessage = result.message) }
                Resource.Loading -> Unit
            }
        }
    }

    /** Starts or reopens the chat with the role; gives its chat id, or null with the error shown. */
    suspend fun startChat(roleId: String): String? =
        (save { chatRepository.startChat(roleId) } as? Resource.Success)?.data?.id

    /** Creates the role and its chat; gives the chat id. A blank name or persona is refused. */
    suspend fun createRole(name: String, persona: String, voiceId: String?): String? {
        if (!checkRequired(name, persona)) return null
        return (save { roleRepository.createRole(name.trim(), persona.trim(), voiceId) } as? Resource.Success)
            ?.data?.chatId
    }

    /** Saves the user's own role; true when saved. A blank name or persona is refused. */
    suspend fun updateRole(roleId: String, name: String, persona: String, voiceId: String?): Boolean {
        if (!checkRequired(name, persona)) return false
        val saved = (save { roleRepository.updateRole(roleId, name.trim(), persona.trim(), voiceId) } as? Resource.Success)
            ?.data ?: return false
        _uiState.update { it.copy(role = saved) }
        return true
    }

    private fun checkRequired(name: String, persona: String): Boolean {
        val message = when {
            name.isBlank() -> "请输入角色名称"
            persona.isBlank() -> "请输入角色设定"
            else -> return true
        }
        _uiState.update { it.copy(errorMessage = message) }
        return false
    }

    /** Runs one save at a time and shows a failed result's message; null while another save runs. */
    private suspend fun <T> save(block: suspend () -> Resource<T>): Resource<T>? {
        if (_uiState.value.isSaving) return null
        _uiState.update { it.copy(isSaving = true, errorMessage = null) }
        val result = block()
        _uiState.update { it.copy(isSaving = false, errorMessage = (result as? Resource.Error)?.message) }
        return result
    }
}
