package com.meldabex.moodly.ui.wechat

import android.net.Uri
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldabex.moodly.core.Resource
import com.meldabex.moodly.data.model.OfficialAccountProfile
import com.meldabex.moodly.data.repository.ProfileRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

data class WeChatMpBindingUiState(
    val officialAccount: OfficialAccountProfile? = null,
    val bindingCode: String? = null,
    val isLoading: Boolean = false,
    val message: String? = null
)

/**
 * Binds a role to the chat in the WeChat official account: the server issues a code (VIP only)
 * that the user sends to the official account. The role comes from the route's arguments; the
 * profile uses the same model for the official account alone.
 */
@HiltViewModel
class WeChatMpBindingViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val repository: ProfileRepository
) : ViewModel() {
    val roleId: String = savedStateHandle.get<String>("roleId")?.let(Uri::decode).orEmpty()
    val roleName: String = savedStateHandle.get<String>("roleName")?.let(Uri::decode).orEmpty()
    val roleAvatarUrl: String = savedStateHandle.get<String>("roleAvatarUrl")?.let(Uri::decode).orEmpty()

    private val _uiState = MutableStateFlow(WeChatMpBindingUiState())
    val uiState: StateFlow<WeChatMpBindingUiState> = _uiState.asStateFlow()

    fun loadOfficialAccount() {
        viewModelScope.launch {
            when (val result = repository.getOfficialAccount()) {
                is Resource.Success -> _uiState.update { it.copy(officialAccount = result.data) }
                is Resource.Error -> _uiState.update { it.copy(message = result.message ?: "公众号信息获取失败") }
                Resource.Loading -> Unit
            }
        }
    }

    fun requestBindingCode() {
        if (_uiState.value.isLoading) return
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, message = null) }
            when (val result = repository.createRoleBindingCode(roleId)) {
                is Resource.Success -> _uiState.update { it.copy(isLoading = false, bindingCode = result.data) }
                is Resource.Error -> _uiState.update {
                    it.copy(isLoading = false, message = result.message ?: "绑定码获取失败")
                }
                Resource.Loading -> Unit
            }
        }
    }
}
