package com.meldabex.moodly.data.repository

import com.meldabex.moodly.core.Resource
import com.meldabex.moodly.data.model.FeedbackSubmitResult
import com.meldabex.moodly.data.model.OfficialAccountProfile
import com.meldabex.moodly.data.model.User
import com.meldabex.moodly.data.model.WeChatBindingStatus
import com.meldabex.moodly.data.network.ProfileApiService
import com.meldabex.moodly.data.network.toUserFacingMessage
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/** A screenshot attached to a report. */
class FeedbackScreenshot(val fileName: String, val mimeType: String, val bytes: ByteArray)

@Singleton
class ProfileRepository @Inject constructor(
    private val api: ProfileApiService
) {
    suspend fun updateNickname(nickname: String): Resource<User> =
        call { api.updateNickname(mapOf("nickname" to nickname)) }

    suspend fun submitFeedback(content: String, screenshots: List<FeedbackScreenshot>): Resource<FeedbackSubmitResult> =
        call {
            val parts = screenshots.map {
                MultipartBody.Part.createFormData(
                    "screenshots",
                    it.fileName,
                    it.bytes.toRequestBody(it.mimeType.toMediaTypeOrNull())
                )
            }
            api.submitFeedback(MultipartBody.Part.createFormData("content", content), parts)
        }

    suspend fun getWeChatBinding(): Resource<WeChatBindingStatus> = call { api.getWeChatBinding() }

    suspend fun unbindWeChat(): Resource<WeChatBindingStatus> = call { api.unbindWeChat() }

    suspend fun getOfficialAccount(): Resource<OfficialAccountProfile> = call { api.getOfficialAccount() }

    suspend fun createRoleBindingCode(roleId: String): Resource<String> =
        call { api.createRoleBindingCode(mapOf("role_id" to roleId)).code }

    suspend fun sendPhoneBindingCode(phone: String): Resource<Unit> =
        call { api.sendPhoneBindingCode(mapOf("phone" to phone)) }

    suspend fun bindPhone(phone: String, code: String): Resource<User> =
        call { api.bindPhone(mapOf("phone" to phone, "code" to code)) }

    private inline fun <T> call(block: () -> T): Resource<T> = try {
        Resource.success(block())
    } catch (e: Exception) {
        Resource.error(throwable = e, message = e.toUserFacingMessage())
    }
}
