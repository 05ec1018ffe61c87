/*
 * Wraps the sign-in endpoints so each call returns a Resource instead of throwing, and keeps the
 * token in SessionStore in step with login and logout. The network client reads that token on
 * every request, so the save in loginWithPhone is what authenticates later calls.
 */
package com.meldabex.moodly.data.repository

import com.meldabex.moodly.core.Resource
import com.meldabex.moodly.data.local.SessionStore
import com.meldabex.moodly.data.model.PhoneLoginRequest
import com.meldabex.moodly.data.model.RealNameAuthRequest
import com.meldabex.moodly.data.model.StartupStrategyResponse
import com.meldabex.moodly.data.model.User
import com.meldabex.moodly.data.network.AuthApiService
import com.meldabex.moodly.data.network.toUserFacingMessage
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Any Exception thrown by block becomes an error Resource carrying the user-facing message. A
 * success holds block's result.
 */
private suspend fun <T> call(block: suspend () -> T): Resource<T> = try {
    Resource.success(block())
} catch (e: Exception) {
    Resource.error(throwable = e, message = e.toUserFacingMessage())
}

@Singleton
class AuthRepository @Inject constructor(
    private val authApi: AuthApiService,
    private val sessionStore: SessionStore
) {
    val isLoggedIn: Boolean
        get() = sessionStore.isLoggedIn

    suspend fun sendSmsCode(phone: String) = call { authApi.sendSmsCode(mapOf("phone" to phone)) }

    suspend fun loginWithPhone(phone: String, code: String) = call {
        // also stores the token before the user is taken from the answer, so only the user reaches
        // the caller while the token stays in SessionStore.
        authApi.loginWithPhone(PhoneLoginRequest(phone, code)).also { sessionStore.save(it.token) }.user
    }

    suspend fun getCurrentUser() = call { authApi.getCurrentUser() }

    suspend fun submitRealName(name: String, idNumber: String) =
        call { authApi.submitRealName(RealNameAuthRequest(name, idNumber)) }

    /** The local session is cleared whatever the server answered. */
    suspend fun logout() {
        call { authApi.logout() }
        sessionStore.clear()
    }
}

@Singleton
class StartupStrategyRepository @Inject constructor(private val authApi: AuthApiService) {
    suspend fun fetchStartupStrategy(platform: String, version: String, channel: String): Resource<StartupStrategyResponse> =
        call { authApi.getStartupStrategy(platform, version, channel) }
}
