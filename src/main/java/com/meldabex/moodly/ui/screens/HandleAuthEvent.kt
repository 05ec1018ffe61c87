/*
 * Calls the logout callback only for a logout-success auth event and ignores every other event.
 */
package com.meldabex.moodly.ui.screens

import com.meldabex.moodly.ui.auth.AuthEvent

internal fun handleAuthEvent(event: AuthEvent, onLogoutSuccess: () -> Unit) {
    when (event) {
        is AuthEvent.LogoutSuccess -> {
            onLogoutSuccess()
        }
        else -> Unit
    }
}
