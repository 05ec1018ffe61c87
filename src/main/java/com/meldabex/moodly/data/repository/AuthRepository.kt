package com.meldabex.moodly.data.repository

import com.meldabex.moodly.core.Resource
import com.meldabex.moodly.data.local.SessionStore
import com.meldabex.moodly.data.model.PhoneLoginRequest
import com.meldabex.moodly.data.model.RealNameAuthRequest
import com.meldabex.moodly.data.model.SendSmsCodeRequest
import com.meldabex.moodly.data.model.User
import com.meldabex.moodly.data.network.AuthApiService
import com.meldabex.moodly.data.network.toUserFacingMessage
import javax.inject.Inject
import javax.inject.Singleton

/** The session: SMS log-in keeps the token in SessionStore, log-out drops it. */
@Singleton
class AuthRepository @Inject constructor(
    private val authApi: AuthApiService,
    private val sessionStore: SessionStore
) {
    val isLoggedIn: Boolean
        get() = sessionStore.isLoggedIn

    suspend fun sendSmsCode(phone: String): Resource<Unit> = try {
        Resource.success(authApi.sendSmsCode(SendSmsCodeRequest(phone)))
    } catch (e: Exception) {
        Resource.error(throwable = e, message = e.toUserFacingMessage())
    }

    /** On success the token is saved before the user is returned. */
    suspend fun loginWithPhone(phone: String, code: String): Resource<User> = try {
        val response = authApi.loginWithPhone(PhoneLoginRequest(phone, code))
        sessionStore.save(response.token)
        Resource.success(response.user ?: authApi.getCurrentUser())
    } catch (e: Exception) {
        Resource.error(throwable = e, message = e.toUserFacingMessage())
    }

    suspend fun getCurrentUser(): Resource<User> = try {
        Resource.success(authApi.getCurrentUser())
    } catch (e: Exception) {
        Resource.error(throwable = e, message = e.toUserFacingMessage())
    }

    suspend fun submitRealName(name: String, idNumber: String): Resource<User> = try {
        Resource.success(authApi.submitRealName(RealNameAuthRequest(name, idNumber)))
    } catch (e: Exception) {
        Resource.error(throwable = e, message = e.toUserFacingMessage())
    }

    /** Tells the server to drop the token, then clears the local session whatever it answered. */
    suspend fun logout(): Resource<Unit> {
        val result = try {
            Resource.success(authApi.logout())
        } catch (e: Exception) {
            Resource.error(throwable = e, message = e.toUserFacingMessage())
        }
        sessionStore.clear()
        return result
    }
}
