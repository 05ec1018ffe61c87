/*
 * Holds sign-in state for the auth screens. The SMS code request, code login, real-name submission
 * and logout all go through AuthRepository. Form progress and errors live in uiState, the
 * signed-in user in currentUser, and one-off results are emitted on events. loginWithCode uses the
 * phone stored by a successful sendSmsCode, or an empty string if there is none.
 */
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

/** The auth forms' state; [codePhone] is the phone a code was sent to (null: the phone step). */
data class AuthUiState(val codePhone: String? = null, val isLoading: Boolean = false, val errorMessage: String? = null)

@HiltViewModel
class AuthViewModel @Inject constructor(
    private val authRepository: AuthRepository
) : ViewModel() {
    private val _uiState = MutableStateFlow(AuthUiState())
    val uiState: StateFlow<AuthUiState> = _uiState.asStateFlow()

    private val _currentUser = MutableStateFlow<User?>(null)
    val currentUser: StateFlow<User?> = _currentUser.asStateFlow()

    /**
     * Read from the repository once at construction, and afterwards changed only by login and
     * logout here.
     */
    private val _isLoggedIn = MutableStateFlow(authRepository.isLoggedIn)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    /**
     * There is no replay, so an event emitted while nothing collects is lost. Up to 4 events wait
     * for slow collectors before emit suspends.
     */
    private val _events = MutableSharedFlow<AuthEvent>(extraBufferCapacity = 4)
    val events: SharedFlow<AuthEvent> = _events.asSharedFlow()

    init {
        if (authRepository.isLoggedIn) viewModelScope.launch { refreshCurrentUser(true) }
    }

    /** Without force a loaded user is returned as is; a failed request gives the last known user. */
    suspend fun refreshCurrentUser(force: Boolean): User? {
        if (!authRepository.isLoggedIn) return null
        if (force || _currentUser.value == null) {
            (authRepository.getCurrentUser() as? Resource.Success)?.let { _currentUser.value = it.data }
        }
        return _currentUser.value
    }

    fun resetUiState() {
        _uiState.value = AuthUiState()
    }

    /**
     * Sets loading and clears the old error, then runs the request. Only Resource.Error sets a
     * message, and only Resource.Success returns data; any other result returns null.
     */
    private suspend fun <T> submit(request: suspend () -> Resource<T>): T? {
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        val result = request()
        _uiState.update { it.copy(isLoading = false, errorMessage = (result as? Resource.Error)?.message) }
        return (result as? Resource.Success)?.data
    }

    suspend fun sendSmsCode(phone: String): Boolean {
        // The whole input must be exactly 11 digits, so a 10-digit number or one with spaces is
        // refused without a request.
        if (!phone.matches(Regex("\\d{11}"))) {
            _uiState.update { it.copy(errorMessage = "请输入11位手机号") }
            return false
        }
        submit { authRepository.sendSmsCode(phone) } ?: return false
        _uiState.update { it.copy(codePhone = phone) }
        return true
    }

    suspend fun loginWithCode(code: String): User? {
        if (!code.matches(Regex("\\d{6}"))) {
            _uiState.update { it.copy(errorMessage = "请输入6位验证码") }
            return null
        }
        // The user and the logged-in flag are set before LoginSuccess is emitted, so collectors
        // already see the new state.
        val user = submit { authRepository.loginWithPhone(_uiState.value.codePhone.orEmpty(), code) } ?: return null
        _currentUser.value = user
        _isLoggedIn.value = true
        _events.emit(AuthEvent.LoginSuccess(user))
        return user
    }

    /**
     * Both fields are trimmed before sending. On success the returned user replaces currentUser,
     * which re-runs effects keyed on the user.
     */
    suspend fun submitRealName(name: String, idNumber: String): User? =
        submit { authRepository.submitRealName(name.trim(), idNumber.trim()) }?.also { _currentUser.value = it }

    fun logout() {
        viewModelScope.launch {
            // State is cleared only after the repository logout returns, and LogoutSuccess is
            // emitted last, so a collector that navigates to login finds everything reset.
            authRepository.logout()
            _currentUser.value = null
            _isLoggedIn.value = false
            _uiState.value = AuthUiState()
            _events.emit(AuthEvent.LogoutSuccess)
        }
    }
}

/**
 * One-off results sent on AuthViewModel's events flow, apart from the lasting state held in its
 * StateFlows.
 */
sealed class AuthEvent {
    data class LoginSuccess(val user: User) : AuthEvent()
    data object LogoutSuccess : AuthEvent()
}
