package com.meldabex.moodly.ui.profile

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldabex.moodly.core.Resource
import com.meldabex.moodly.data.repository.FeedbackScreenshot
import com.meldabex.moodly.data.repository.ProfileRepository
import com.meldabex.moodly.ui.screens.toH5BridgeImageSelection
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

data class ProfileUiState(
    val isSaving: Boolean = false,
    val isSendingCode: Boolean = false,
    val phoneCodeSent: Boolean = false,
    /** Null until the binding state has been loaded. */
    val weChatBound: Boolean? = null,
    val message: String? = null
)

/**
 * The profile's own actions: nickname, phone binding, reports and the account's WeChat binding.
 * The user itself is AuthViewModel's; callers refresh it after a change that succeeded.
 */
@HiltViewModel
class ProfileViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val repository: ProfileRepository
) : ViewModel() {
    private val _uiState = MutableStateFlow(ProfileUiState())
    val uiState: StateFlow<ProfileUiState> = _uiState.asStateFlow()

    /** A blank nickname is refused here; true when the server saved it. */
    suspend fun updateNickname(nickname: String): Boolean {
        val trimmed = nickname.trim()
        if (trimmed.isEmpty()) {
            _uiState.update { it.copy(message = "昵称不能为空") }
            return false
        }
        _uiState.update { it.copy(isSaving = true, message = null) }
        val result = repository.updateNickname(trimmed)
        finish(result, success = "昵称已保存", failure = "昵称保存失败")
        return result is Resource.Success
    }

    suspend fun sendPhoneCode(phone: String): Boolean {
        _uiState.update { it.copy(isSendingCode = true, message = null) }
        val result = repository.sendPhoneBindingCode(phone)
        _uiState.update {
            it.copy(
                isSendingCode = false,
                phoneCodeSent = it.phoneCodeSent || result is Resource.Success,
                message = if (result is Resource.Error) result.message ?: "验证码发送失败" else "验证码已发送"
            )
        }
        return result is Resource.Success
    }

    /** True when the phone is bound to the account. */
    suspend fun bindPhone(phone: String, code: String): Boolean {
        _uiState.update { it.copy(isSaving = true, message = null) }
        val result = repository.bindPhone(phone, code)
        finish(result, success = "手机号已绑定", failure = "手机号绑定失败")
        if (result is Resource.Success) _uiState.update { it.copy(phoneCodeSent = false) }
        return result is Resource.Success
    }

    /** A report needs its text; the screenshots are read from their uris and sent with it. */
    suspend fun submitFeedback(content: String, screenshots: List<Uri>): Boolean {
        val text = content.trim()
        if (text.isEmpty()) {
            _uiState.update { it.copy(message = "请先描述你遇到的问题") }
            return false
        }
        _uiState.update { it.copy(isSaving = true, message = null) }
        val files = screenshots.map { uri ->
            val selection = uri.toH5BridgeImageSelection(appContext)
            if (selection == null) {
                _uiState.update { it.copy(isSaving = false, message = "截图读取失败，请重新选择") }
                return false
            }
            FeedbackScreenshot(selection.fileName, selection.mimeType, selection.bytes)
        }
        val result = repository.submitFeedback(text, files)
        finish(result, success = "提交成功，感谢你的反馈", failure = "提交失败")
        return result is Resource.Success
    }

    fun loadWeChatBinding() {
        viewModelScope.launch {
            when (val result = repository.getWeChatBinding()) {
                is Resource.Success -> _uiState.update { it.copy(weChatBound = result.data.bound) }
                is Resource.Error -> _uiState.update { it.copy(message = result.message ?: "绑定状态获取失败") }
                Resource.Loading -> Unit
            }
        }
    }

    /** Binding needs WeChat's authorization, which the SDK stand-in cannot give here. */
    fun bindWeChat() {
        WeChatBindingSdk.requestBindingAuthorization().onFailure { error ->
            _uiState.update { it.copy(message = error.message) }
        }
    }

    fun unbindWeChat() {
        if (_uiState.value.isSaving) return
        viewModelScope.launch {
            _uiState.update { it.copy(isSaving = true, message = null) }
            val result = repository.unbindWeChat()
            finish(result, success = "已解除微信绑定", failure = "解除绑定失败")
            if (result is Resource.Success) _uiState.update { it.copy(weChatBound = result.data.bound) }
        }
    }

    fun clearMessage() {
        _uiState.update { it.copy(message = null) }
    }

    private fun finish(result: Resource<*>, success: String, failure: String) {
        _uiState.update {
            it.copy(
                isSaving = false,
                message = if (result is Resource.Error) result.message ?: failure else success
            )
        }
    }
}
