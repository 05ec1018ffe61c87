/*
 * Declares the Retrofit endpoints for the user's profile: nickname, feedback with screenshots,
 * WeChat binding and the official account, role binding codes and phone binding. It also provides
 * one shared instance of the interface. Bodies are plain string maps whose keys are listed on each
 * method, and the two small status classes are what Gson fills from the answers.
 */
package com.meldabex.moodly.data.network

import com.meldabex.moodly.data.model.OfficialAccountProfile
import com.meldabex.moodly.data.model.User
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import okhttp3.MultipartBody
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor for Gson to
 * use; a missing "bound" field therefore reads as false.
 */
data class WeChatBindingStatus(val bound: Boolean = false)

data class WeChatRoleBindingCode(val code: String = "")

interface ProfileApiService {
    /** Body {"nickname"}; answers the updated user. */
    @POST("api/user/nickname")
    suspend fun updateNickname(@Body body: Map<String, String>): User

    /** Part "content" and zero or more image parts "screenshots". */
    @Multipart
    @POST("api/feedback")
    suspend fun submitFeedback(@Part content: MultipartBody.Part, @Part screenshots: List<MultipartBody.Part>)

    @GET("api/wechat/binding")
    suspend fun getWeChatBinding(): WeChatBindingStatus

    /**
     * Unbinding answers the new binding status, in the same type as getWeChatBinding, so the
     * caller can refresh from it directly.
     */
    @POST("api/wechat/unbind")
    suspend fun unbindWeChat(): WeChatBindingStatus

    @GET("api/wechat/official-account")
    suspend fun getOfficialAccount(): OfficialAccountProfile

    /** Body {"role_id"}; VIP only. */
    @POST("api/wechat/role-binding-code")
    suspend fun createRoleBindingCode(@Body body: Map<String, String>): WeChatRoleBindingCode

    /** Body {"phone"}; the server texts a code to that phone. */
    @POST("api/user/phone/send-code")
    suspend fun sendPhoneBindingCode(@Body body: Map<String, String>)

    /** Body {"phone", "code"}; answers the updated user. */
    @POST("api/user/phone/bind")
    suspend fun bindPhone(@Body body: Map<String, String>): User
}

@Module
@InstallIn(SingletonComponent::class)
object ProfileApiModule {
    @Provides
    @Singleton
    fun profileApi(retrofit: Retrofit): ProfileApiService = retrofit.create(ProfileApiService::class.java)
}
