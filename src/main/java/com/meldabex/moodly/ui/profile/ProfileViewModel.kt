/*
 * Runs the profile's server actions through one save helper. The actions are nickname, phone
 * binding, feedback with screenshots and WeChat binding. The helper sets isSaving, clears the
 * message and then sets it, and turns any exception into the user-facing wording. The state is
 * Compose snapshot state with private setters. The suspend actions return whether they succeeded,
 * while the load and unbind actions launch in viewModelScope and report only through that state.
 */
package com.meldabex.moodly.ui.profile

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldabex.moodly.data.network.ProfileApiService
import com.meldabex.moodly.data.network.toUserFacingMessage
import com.meldabex.moodly.ui.screens.toH5BridgeImageSelection
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/** The profile's own actions; the user itself is AuthViewModel's, refreshed by callers after a change. */
@HiltViewModel
class ProfileViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val api: ProfileApiService
) : ViewModel() {
    var message by mutableStateOf<String?>(null)
        private set
    var isSaving by mutableStateOf(false)
        private set
    /** Null until loaded. */
    var weChatBound by mutableStateOf<Boolean?>(null)
        private set

    suspend fun updateNickname(nickname: String): Boolean {
        if (nickname.isBlank()) {
            message = "昵称不能为空"
            return false
        }
        // Blankness is checked on the raw input, but the trimmed nickname is what gets sent.
        return save("昵称已保存") { api.updateNickname(mapOf("nickname" to nickname.trim())) }
    }

    suspend fun sendPhoneCode(phone: String) = save("验证码已发送") { api.sendPhoneBindingCode(mapOf("phone" to phone)) }

    suspend fun bindPhone(phone: String, code: String) =
        save("手机号已绑定") { api.bindPhone(mapOf("phone" to phone, "code" to code)) }

    suspend fun submitFeedback(content: String, screenshots: List<Uri>): Boolean {
        if (content.isBlank()) {
            message = "请先描述你遇到的问题"
            return false
        }
        return save("提交成功，感谢你的反馈") {
            val parts = screenshots.map { uri ->
                val image = uri.toH5BridgeImageSelection(appContext) ?: error("截图读取失败，请重新选择")
                // Every image goes under the same "screenshots" field, one part each. A null media
                // type leaves that part without a content type.
                MultipartBody.Part.createFormData("screenshots", image.fileName, image.bytes.toRequestBody(image.mimeType.toMediaTypeOrNull()))
            }
            api.submitFeedback(MultipartBody.Part.createFormData("content", content.trim()), parts)
        }
    }

    fun loadWeChatBinding() {
        // save(null) leaves the message empty on success, so loading shows no confirmation.
        // weChatBound stays null if the request fails.
        viewModelScope.launch { save(null) { weChatBound = api.getWeChatBinding().bound } }
    }

    fun bindWeChat() {
        // This bypasses save: isSaving is never set, and only a failure changes the message.
        WeChatBindingSdk.requestBindingAuthorization().onFailure { message = it.message }
    }

    fun unbindWeChat() {
        viewModelScope.launch { save("已解除微信绑定") { weChatBound = api.unbindWeChat().bound } }
    }

    /** Runs [block]; the message becomes [done] or the failure's wording. True when it succeeded. */
    private suspend fun save(done: String?, block: suspend () -> Any?): Boolean {
        isSaving = true
        // Cleared before the block runs, so a message from an earlier action never shows during
        // this one.
        message = null
        return try {
            block()
            message = done
            true
        } catch (e: Exception) {
            message = e.toUserFacingMessage()
            false
        } finally {
            isSaving = false
        }
    }
}
