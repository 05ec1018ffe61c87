package com.meldabex.moodly.data.network

import com.meldabex.moodly.data.model.FeedbackSubmitResult
import com.meldabex.moodly.data.model.OfficialAccountProfile
import com.meldabex.moodly.data.model.User
import com.meldabex.moodly.data.model.WeChatBindingStatus
import com.meldabex.moodly.data.model.WeChatRoleBindingCode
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

/** The profile's endpoints: nickname, report, WeChat binding, official account, phone binding. */
interface ProfileApiService {
    /** Body {"nickname": String}; answers the updated user. */
    @POST("api/user/nickname")
    suspend fun updateNickname(@Body body: Map<String, String>): User

    /** Part "content" (text) and zero or more parts "screenshots" (images). */
    @Multipart
    @POST("api/feedback")
    suspend fun submitFeedback(
        @Part content: MultipartBody.Part,
        @Part screenshots: List<MultipartBody.Part>
    ): FeedbackSubmitResult

    @GET("api/wechat/binding")
    suspend fun getWeChatBinding(): WeChatBindingStatus

    @POST("api/wechat/unbind")
    suspend fun unbindWeChat(): WeChatBindingStatus

    @GET("api/wechat/official-account")
    suspend fun getOfficialAccount(): OfficialAccountProfile

    /** Body {"role_id": String}; VIP only. */
    @POST("api/wechat/role-binding-code")
    suspend fun createRoleBindingCode(@Body body: Map<String, String>): WeChatRoleBindingCode

    /** Body {"phone": String}; the server sends a code to that phone. */
    @POST("api/user/phone/send-code")
    suspend fun sendPhoneBindingCode(@Body body: Map<String, String>)

    /** Body {"phone": String, "code": String}; answers the updated user. */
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
