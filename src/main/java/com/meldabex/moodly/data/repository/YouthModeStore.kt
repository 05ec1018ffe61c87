/*
 * Keeps youth-mode settings, the passcode hash, the failure count, the lock time and today's
 * foreground usage in a private SharedPreferences file, and mirrors them into a StateFlow. Each
 * change goes through write, which applies the edit and then rebuilds the whole state from the
 * preferences, so observers see the stored values after every change. The clock is a constructor
 * argument so tests can set the time, and Hilt uses the system clock through the secondary
 * constructor.
 */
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
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** What [YouthModeStore] keeps; dates are local "yyyy-MM-dd" strings. */
data class YouthModeState(
    val isEnabled: Boolean = false,
    val hasPasscode: Boolean = false,
    val lastPopupDate: String? = null,
    val dailyUsageSeconds: Int = 0,
    val lockedUntilMillis: Long = 0L,
    val restriction: String? = null,
)

/**
 * Formats in the device's default time zone, so "today" rolls over at local midnight; Locale.US
 * keeps the digits ASCII.
 */
fun youthModeDate(millis: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(millis))

/**
 * Youth mode kept on the device across restarts; the passcode only as its SHA-256. After
 * [MAX_FAILED_ATTEMPTS] wrong passcodes in a row, disable is locked for [LOCK_MILLIS].
 */
@Singleton
class YouthModeStore(context: Context, private val now: () -> Long) {
    @Inject
    constructor(@ApplicationContext context: Context) : this(context, System::currentTimeMillis)

    /**
     * read() needs prefs, so prefs must be set before _state, and Kotlin runs property
     * initialisers in declaration order.
     */
    private val prefs = context.getSharedPreferences("moodly_youth_mode", Context.MODE_PRIVATE)
    private val _state = MutableStateFlow(read())
    val state: StateFlow<YouthModeState> = _state.asStateFlow()

    fun enable(passcode: String) = write {
        putBoolean("enabled", true).putString("passcode", hash(passcode)).putString("restriction", "standard")
    }

    fun disable(passcode: String): YouthModePasscodeResult {
        val time = now()
        val lockedUntil = prefs.getLong("locked_until", 0L)
        // The count already includes this attempt. With four earlier failures it is 5, which is
        // not below MAX_FAILED_ATTEMPTS, so that wrong passcode locks.
        val failures = prefs.getInt("failures", 0) + 1
        return when {
            // While locked, the passcode is not checked at all and the failure counter is left as
            // it is.
            lockedUntil > time -> YouthModePasscodeResult.Locked(lockedUntil)
            prefs.getString("passcode", null) == hash(passcode) -> {
                write { putBoolean("enabled", false).remove("passcode").remove("restriction").putInt("failures", 0) }
                YouthModePasscodeResult.Success
            }
            failures < MAX_FAILED_ATTEMPTS -> {
                write { putInt("failures", failures) }
                YouthModePasscodeResult.Failure
            }
            else -> {
                // Locking resets the counter, so five fresh tries follow the lock. At time 1000
                // the lock lasts until 301000 ms.
                write { putInt("failures", 0).putLong("locked_until", time + LOCK_MILLIS) }
                YouthModePasscodeResult.Locked(time + LOCK_MILLIS)
            }
        }
    }

    fun markDailyPopupSeen() = write { putString("popup_date", youthModeDate(now())) }

    /** Adds foreground seconds to today's usage. */
    fun addForegroundUsage(seconds: Int) {
        refreshDailyUsageDate()
        // Refreshing first makes a new day start from zero before the seconds are added, instead
        // of adding them to yesterday's total.
        write { putInt("usage_seconds", prefs.getInt("usage_seconds", 0) + seconds) }
    }

    /** Starts today's usage from zero when the stored usage belongs to an earlier day. */
    fun refreshDailyUsageDate() {
        val today = youthModeDate(now())
        if (prefs.getString("usage_date", null) != today) write { putString("usage_date", today).putInt("usage_seconds", 0) }
    }

    private fun write(changes: SharedPreferences.Editor.() -> Unit) {
        prefs.edit().apply(changes).apply()
        _state.value = read()
    }

    private fun read() = YouthModeState(
        isEnabled = prefs.getBoolean("enabled", false),
        hasPasscode = prefs.contains("passcode"),
        lastPopupDate = prefs.getString("popup_date", null),
        dailyUsageSeconds = if (prefs.getString("usage_date", null) == youthModeDate(now())) prefs.getInt("usage_seconds", 0) else 0,
        lockedUntilMillis = prefs.getLong("locked_until", 0L),
        restriction = prefs.getString("restriction", null),
    )

    private fun hash(passcode: String) =
        MessageDigest.getInstance("SHA-256").digest(passcode.toByteArray()).joinToString("") { "%02x".format(it) }

    companion object {
        const val MAX_FAILED_ATTEMPTS = 5
        const val LOCK_MILLIS = 5 * 60 * 1000L
    }
}
