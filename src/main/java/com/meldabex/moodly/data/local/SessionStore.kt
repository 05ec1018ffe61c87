/*
 * Keeps the session token in private SharedPreferences. Holding a non-blank token is what counts
 * as logged in.
 */
package com.meldabex.moodly.data.local

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/** The signed-in session's token, kept on the device across restarts. */
@Singleton
class SessionStore @Inject constructor(@ApplicationContext context: Context) {
    private val prefs = context.getSharedPreferences("moodly_session", Context.MODE_PRIVATE)

    val token: String?
        get() = prefs.getString(KEY_TOKEN, null)

    val isLoggedIn: Boolean
        get() = !token.isNullOrBlank()

    fun save(token: String) {
        // commit writes synchronously, so the token is persisted before save returns.
        prefs.edit().putString(KEY_TOKEN, token).commit()
    }

    /**
     * After removal, token reads null and isLoggedIn is false.
     */
    fun clear() {
        prefs.edit().remove(KEY_TOKEN).commit()
    }

    private companion object {
        const val KEY_TOKEN = "token"
    }
}
