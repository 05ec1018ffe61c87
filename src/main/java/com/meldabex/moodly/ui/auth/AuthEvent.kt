package com.meldabex.moodly.ui.auth

import com.meldabex.moodly.data.model.User

/** Session changes announced by AuthViewModel.events. */
sealed class AuthEvent {
    data class LoginSuccess(val user: User) : AuthEvent()
    data object LogoutSuccess : AuthEvent()
}
