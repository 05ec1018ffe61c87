package com.meldabex.moodly.data.repository

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/** What [YouthModeStore] keeps; dates are local "yyyy-MM-dd" strings. */
data class YouthModeState(
    val isEnabled: Boolean = false,
    val hasPasscode: Boolean = false,
    val lastPopupDate: String? = null,
    val dailyUsageSeconds: Int = 0,
    val lockedUntilMillis: Long = 0L,
    val restriction: String? = null,
)

/** The local date of [millis] as "yyyy-MM-dd", the form of lastPopupDate and the usage date. */
fun youthModeDate(millis: Long): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(millis))

/**
 * Youth mode kept on the device across restarts (SharedPreferences). The passcode is kept only as
 * its SHA-256 hash. After [MAX_FAILED_ATTEMPTS] wrong passcodes in a row, disable is locked for
 * [LOCK_DURATION_MILLIS].
 */
@Singleton
class YouthModeStore internal constructor(
    context: Context,
    private val now: () -> Long,
) {
    @Inject
    constructor(@ApplicationContext context: Context) : this(context, System::currentTimeMillis)

    private val prefs = context.getSharedPreferences("moodly_youth_mode", Context.MODE_PRIVATE)
    private val _state = MutableStateFlow(read())
    val state: StateFlow<YouthModeState> = _state.asStateFlow()

    suspend fun enable(passcode: String) = write {
        putBoolean(KEY_ENABLED, true)
        putString(KEY_PASSCODE_HASH, hash(passcode))
        putInt(KEY_FAILED_ATTEMPTS, 0)
        putLong(KEY_LOCKED_UNTIL, 0L)
        putString(KEY_RESTRICTION, RESTRICTION_STANDARD)
    }

    suspend fun disable(passcode: String): YouthModePasscodeResult = withContext(Dispatchers.IO) {
        val time = now()
        val lockedUntil = prefs.getLong(KEY_LOCKED_UNTIL, 0L)
        val result = when {
            lockedUntil > time -> YouthModePasscodeResult.Locked(lockedUntil)
            prefs.getString(KEY_PASSCODE_HASH, null) == hash(passcode) -> {
                prefs.edit()
                    .putBoolean(KEY_ENABLED, false)
                    .remove(KEY_PASSCODE_HASH)
                    .putInt(KEY_FAILED_ATTEMPTS, 0)
                    .putLong(KEY_LOCKED_UNTIL, 0L)
                    .remove(KEY_RESTRICTION)
                    .commit()
                YouthModePasscodeResult.Success
            }
            else -> {
                val failures = prefs.getInt(KEY_FAILED_ATTEMPTS, 0) + 1
                if (failures >= MAX_FAILED_ATTEMPTS) {
                    val until = time + LOCK_DURATION_MILLIS
                    prefs.edit().putInt(KEY_FAILED_ATTEMPTS, 0).putLong(KEY_LOCKED_UNTIL, until).commit()
                    YouthModePasscodeResult.Locked(until)
                } else {
                    prefs.edit().putInt(KEY_FAILED_ATTEMPTS, failures).commit()
                    YouthModePasscodeResult.Failure
                }
            }
        }
        _state.value = read()
        result
    }

    suspend fun markDailyPopupSeen() = write {
        putString(KEY_LAST_POPUP_DATE, youthModeDate(now()))
    }

    /** Adds foreground seconds to today's usage; a new day starts again from zero. */
    suspend fun addForegroundUsage(seconds: Int) = write {
        val today = youthModeDate(now())
        val usedToday = if (prefs.getString(KEY_USAGE_DATE, null) == today) prefs.getInt(KEY_USAGE_SECONDS, 0) else 0
        putString(KEY_USAGE_DATE, today)
        putInt(KEY_USAGE_SECONDS, usedToday + seconds)
    }

    /** Resets the daily usage when the stored usage belongs to an earlier day. */
    suspend fun refreshDailyUsageDate() = write {
        val today = youthModeDate(now())
        if (prefs.getString(KEY_USAGE_DATE, null) != today) {
            putString(KEY_USAGE_DATE, today)
            putInt(KEY_USAGE_SECONDS, 0)
        }
    }

    private suspend fun write(changes: SharedPreferences.Editor.() -> Unit) {
        withContext(Dispatchers.IO) {
            val editor = prefs.edit()
            editor.changes()
            editor.commit()
            _state.value = read()
        }
    }

    private fun read(): YouthModeState {
        // Usage stored for an earlier day counts as none today.
        val usageToday = prefs.getString(KEY_USAGE_DATE, null) == youthModeDate(now())
        return YouthModeState(
            isEnabled = prefs.getBoolean(KEY_ENABLED, false),
            hasPasscode = prefs.getString(KEY_PASSCODE_HASH, null) != null,
            lastPopupDate = prefs.getString(KEY_LAST_POPUP_DATE, null),
            dailyUsageSeconds = if (usageToday) prefs.getInt(KEY_USAGE_SECONDS, 0) else 0,
            lockedUntilMillis = prefs.getLong(KEY_LOCKED_UNTIL, 0L),
            restriction = prefs.getString(KEY_RESTRICTION, null),
        )
    }

    private fun hash(passcode: String): String =
        MessageDigest.getInstance("SHA-256").digest(passcode.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    companion object {
        const val MAX_FAILED_ATTEMPTS = 5
        const val LOCK_DURATION_MILLIS = 5 * 60 * 1000L
        const val RESTRICTION_STANDARD = "standard"

        private const val KEY_ENABLED = "enabled"
        private const val KEY_PASSCODE_HASH = "passcode_sha256"
        private const val KEY_LAST_POPUP_DATE = "last_popup_date"
        private const val KEY_USAGE_DATE = "daily_usage_date"
        private const val KEY_USAGE_SECONDS = "daily_usage_seconds"
        private const val KEY_FAILED_ATTEMPTS = "failed_attempts"
        private const val KEY_LOCKED_UNTIL = "locked_until_millis"
        private const val KEY_RESTRICTION = "restriction"
    }
}
