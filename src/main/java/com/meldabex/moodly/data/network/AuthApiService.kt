/*
 * Retrofit declarations for startup strategy, SMS code, phone login, the current user, logout,
 * real-name submission, image upload and avatar update. A Hilt module creates the service from the
 * shared Retrofit. Retrofit suspend functions throw HttpException on a non-2xx answer, which the
 * error helpers can turn into a message.
 */
package com.meldabex.moodly.data.network

import com.meldabex.moodly.data.model.LoginResponse
import com.meldabex.moodly.data.model.PhoneLoginRequest
import com.meldabex.moodly.data.model.RealNameAuthRequest
import com.meldabex.moodly.data.model.StartupStrategyResponse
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
import retrofit2.http.Query

interface AuthApiService {
    @GET("api/app/startup-strategy")
    suspend fun getStartupStrategy(
        @Query("platform") platform: String,
        @Query("version") version: String,
        @Query("channel") channel: String
    ): StartupStrategyResponse

    /**
     * The body is a plain string map, so the JSON keys are whatever the caller puts in it.
     */
    @POST("api/auth/sms/send")
    suspend fun sendSmsCode(@Body body: Map<String, String>)

    @POST("api/auth/login/phone")
    suspend fun loginWithPhone(@Body body: PhoneLoginRequest): LoginResponse

    @GET("api/user/me")
    suspend fun getCurrentUser(): User

    /**
     * It returns Unit: only success, or the thrown error, tells the caller anything.
     */
    @POST("api/auth/logout")
    suspend fun logout()

    @POST("api/user/real-name")
    suspend fun submitRealName(@Body body: RealNameAuthRequest): User

    /** Part "file"; answers {"url"} the image is served from. */
    @Multipart
    @POST("api/h5/upload-image")
    suspend fun uploadImage(@Part file: MultipartBody.Part): Map<String, String>

    /**
     * Like sendSmsCode, this takes a free-form string map as its JSON body.
     */
    @POST("api/user/avatar")
    suspend fun updateAvatar(@Body body: Map<String, String>)
}

@Module
@InstallIn(SingletonComponent::class)
object AuthModule {
    /**
     * Singleton scope builds the Retrofit proxy once for the whole app.
     */
    @Provides
    @Singleton
    fun authApi(retrofit: Retrofit): AuthApiService = retrofit.create(AuthApiService::class.java)
}
