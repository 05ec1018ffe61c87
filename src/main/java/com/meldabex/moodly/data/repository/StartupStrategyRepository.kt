package com.meldabex.moodly.data.repository

import com.meldabex.moodly.core.Resource
import com.meldabex.moodly.data.model.StartupStrategyResponse
import com.meldabex.moodly.data.network.AuthApiService
import com.meldabex.moodly.data.network.toUserFacingMessage
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class StartupStrategyRepository @Inject constructor(
    private val authApi: AuthApiService
) {
    suspend fun fetchStartupStrategy(
        platform: String,
        version: String,
        channel: String
    ): Resource<StartupStrategyResponse> = try {
        Resource.success(authApi.getStartupStrategy(platform, version, channel))
    } catch (e: Exception) {
        Resource.error(throwable = e, message = e.toUserFacingMessage())
    }
}
