package com.meldabex.moodly.data.network

import com.meldabex.moodly.data.model.LoginResponse
import com.meldabex.moodly.data.model.PhoneLoginRequest
import com.meldabex.moodly.data.model.RealNameAuthRequest
import com.meldabex.moodly.data.model.SendSmsCodeRequest
import com.meldabex.moodly.data.model.StartupStrategyResponse
import com.meldabex.moodly.data.model.User
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** Startup strategy, SMS log-in, the signed-in user, log-out and real-name authentication. */
interface AuthApiService {
    @GET("api/app/startup-strategy")
    suspend fun getStartupStrategy(
        @Query("platform") platform: String,
        @Query("version") version: String,
        @Query("channel") channel: String
    ): StartupStrategyResponse

    @POST("api/auth/sms/send")
    suspend fun sendSmsCode(@Body body: SendSmsCodeRequest)

    @POST("api/auth/login/phone")
    suspend fun loginWithPhone(@Body body: PhoneLoginRequest): LoginResponse

    @GET("api/user/me")
    suspend fun getCurrentUser(): User

    @POST("api/auth/logout")
    suspend fun logout()

    @POST("api/user/real-name")
    suspend fun submitRealName(@Body body: RealNameAuthRequest): User
}
