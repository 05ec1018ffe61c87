package com.meldabex.moodly.ui.roles

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldabex.moodly.core.Resource
import com.meldabex.moodly.data.model.RoleItem
import com.meldabex.moodly.data.repository.RoleRepository
import com.meldabex.moodly.ui.chat.ChatRefreshCoordinator
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

data class RoleListUiState(
    val roles: List<RoleItem> = emptyList(),
    val isLoading: Boolean = false,
    val errorMessage: String? = null
)

/** The characters from the server, reloaded when the role list refresh is requested. */
@HiltViewModel
class RoleListViewModel @Inject constructor(
    private val roleRepository: RoleRepository,
    chatRefreshCoordinator: ChatRefreshCoordinator
) : ViewModel() {
    private val _uiState = MutableStateFlow(RoleListUiState())
    val uiState: StateFlow<RoleListUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            chatRefreshCoordinator.roleListRefreshes.collect { load() }
        }
    }

    fun load() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            when (val result = roleRepository.getRoles()) {
                is Resource.Success -> _uiState.update { it.copy(roles = result.data, isLoading = false) }
                is Resource.Error -> _uiState.update { it.copy(isLoading = false, errorMessage = result.message) }
                Resource.Loading -> Unit
            }
        }
    }
}
