package com.meldabex.moodly.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldabex.moodly.core.Resource
import com.meldabex.moodly.data.model.User
import com.meldabex.moodly.data.repository.AuthRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The step of the SMS log-in: enter the phone number, then the code sent to it. */
enum class VerificationStep { Phone, Code }

data class AuthUiState(
    val step: VerificationStep = VerificationStep.Phone,
    val phone: String = "",
    val isLoading: Boolean = false,
    val errorMessage: String? = null
)

/**
 * The session and the signed-in user, shared by the routes (MoodlyNavHost scopes it to the
 * activity). The token itself lives in SessionStore, so a restart stays signed in.
 */
@HiltViewModel
class AuthViewModel @Inject constructor(
    private val authRepository: AuthRepository
) : ViewModel() {
    private val _uiState = MutableStateFlow(AuthUiState())
    val uiState: StateFlow<AuthUiState> = _uiState.asStateFlow()

    private val _currentUser = MutableStateFlow<User?>(null)
    val currentUser: StateFlow<User?> = _currentUser.asStateFlow()

    private val _isLoggedIn = MutableStateFlow(authRepository.isLoggedIn)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    private val _events = MutableSharedFlow<AuthEvent>(extraBufferCapacity = 4)
    val events: SharedFlow<AuthEvent> = _events.asSharedFlow()

    init {
        if (authRepository.isLoggedIn) {
            viewModelScope.launch { refreshCurrentUser(true) }
        }
    }

    /**
     * Without force, a user already loaded is returned as is. Signed out, or when the request fails,
     * gives the last known user (null when signed out).
     */
    suspend fun refreshCurrentUser(force: Boolean): User? {
        if (!authRepository.isLoggedIn) return null
        val cached = _currentUser.value
        if (!force && cached != null) return cached
        return when (val result = authRepository.getCurrentUser()) {
            is Resource.Success -> result.data.also { _currentUser.value = it }
            else -> _currentUser.value
        }
    }

    /** Starts the SMS log-in afresh at the phone step. */
    fun startPhoneLogin() {
        _uiState.value = AuthUiState()
    }

    fun clearError() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    /** Sends a code to [phone] (11 digits); true when sent, which moves to the code step. */
    suspend fun sendSmsCode(phone: String): Boolean {
        if (phone.length != 11 || !phone.all { it.isDigit() }) {
            _uiState.update { it.copy(errorMessage = "请输入11位手机号") }
            return false
        }
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        return when (val result = authRepository.sendSmsCode(phone)) {
            is Resource.Success -> {
                _uiState.value = AuthUiState(step = VerificationStep.Code, phone = phone)
                true
            }
            is Resource.Error -> {
                _uiState.update { it.copy(isLoading = false, errorMessage = result.message ?: "验证码发送失败") }
                false
            }
            is Resource.Loading -> false
        }
    }

    /** Logs in with the phone of the code step and a 6-digit [code]; the signed-in user, or null. */
    suspend fun loginWithCode(code: String): User? {
        val phone = _uiState.value.phone
        if (code.length != 6 || !code.all { it.isDigit() }) {
            _uiState.update { it.copy(errorMessage = "请输入6位验证码") }
            return null
        }
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        return when (val result = authRepository.loginWithPhone(phone, code)) {
            is Resource.Success -> {
                _currentUser.value = result.data
                _isLoggedIn.value = true
                _uiState.update { it.copy(isLoading = false) }
                _events.emit(AuthEvent.LoginSuccess(result.data))
                result.data
            }
            is Resource.Error -> {
                _uiState.update { it.copy(isLoading = false, errorMessage = result.message ?: "登录失败") }
                null
            }
            is Resource.Loading -> null
        }
    }

    /** Submits the real name and ID number; the verified user, or null with the server's message. */
    suspend fun submitRealName(name: String, idNumber: String): User? {
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        return when (val result = authRepository.submitRealName(name.trim(), idNumber.trim())) {
            is Resource.Success -> {
                _currentUser.value = result.data
                _uiState.update { it.copy(isLoading = false) }
                result.data
            }
            is Resource.Error -> {
                _uiState.update { it.copy(isLoading = false, errorMessage = result.message ?: "实名认证失败") }
                null
            }
            is Resource.Loading -> null
        }
    }

    /** Ends the session on the server and on the device, then emits AuthEvent.LogoutSuccess. */
    fun logout() {
        viewModelScope.launch {
            authRepository.logout()
            _currentUser.value = null
            _isLoggedIn.value = false
            _uiState.value = AuthUiState()
            _events.emit(AuthEvent.LogoutSuccess)
        }
    }
}
