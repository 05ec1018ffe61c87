/*
 * Unit tests of YouthModeStore using a clock that the test sets: how the passcode is stored, the
 * lock after five wrong passcodes and its expiry, and the daily usage counter and popup date that
 * belong to the current day.
 */
package com.meldabex.moodly.home

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.meldabex.moodly.data.repository.YouthModePasscodeResult.Failure
import com.meldabex.moodly.data.repository.YouthModePasscodeResult.Locked
import com.meldabex.moodly.data.repository.YouthModePasscodeResult.Success
import com.meldabex.moodly.data.repository.YouthModeStore
import com.meldabex.moodly.data.repository.youthModeDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class YouthModeStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Read by the store through the clock lambda, so a test moves time by changing this field.
     */
    private var now = 1_700_000_000_000L
    private val store = YouthModeStore(context) { now }

    @Test
    fun fiveWrongPasscodesLockExitUntilTheLockPasses() {
        store.enable("1234")
        // The passcode is never stored as plain text in the preferences.
        assertFalse(context.getSharedPreferences("moodly_youth_mode", 0).all.containsValue("1234"))
        repeat(4) { assertEquals(Failure, store.disable("0000")) }
        // The fifth wrong passcode locks exit until LOCK_MILLIS after the current time.
        val locked = Locked(now + YouthModeStore.LOCK_MILLIS)
        assertEquals(locked, store.disable("0000"))
        // While locked, even the right passcode is answered with the same Locked result.
        assertEquals(locked, store.disable("1234"))
        now += YouthModeStore.LOCK_MILLIS
        // Once the lock time has passed, one wrong passcode is a plain Failure, not another lock,
        // and the right one then disables youth mode.
        assertEquals(Failure, store.disable("0000"))
        assertEquals(Success, store.disable("1234"))
        assertFalse(store.state.value.isEnabled)
    }

    @Test
    fun usageAndPopupDateBelongToToday() {
        store.addForegroundUsage(30)
        store.addForegroundUsage(30)
        store.markDailyPopupSeen()
        assertEquals(60, store.state.value.dailyUsageSeconds)
        assertEquals(youthModeDate(now), store.state.value.lastPopupDate)
        // One day later.
        now += 24 * 3600 * 1000L
        // The refresh drops yesterday's usage seconds, and new usage counts from 0.
        store.refreshDailyUsageDate()
        assertEquals(0, store.state.value.dailyUsageSeconds)
        store.addForegroundUsage(10)
        assertEquals(10, store.state.value.dailyUsageSeconds)
        // The popup date still belongs to the previous day, so the popup counts as not seen today.
        assertNotEquals(youthModeDate(now), store.state.value.lastPopupDate)
    }
}
