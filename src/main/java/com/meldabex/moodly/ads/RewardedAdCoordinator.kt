/*
 * Injectable singleton for rewarded ads; show ignores both arguments and returns Unavailable with
 * a fixed message, so callers never receive Completed from it.
 */
package com.meldabex.moodly.ads

import android.app.Activity

import com.meldabex.moodly.data.model.RewardedAdActivity

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class RewardedAdCoordinator @Inject constructor() {
    /**
     * Callers branch on this closed set, and Unavailable carries a message for display.
     */
    sealed interface Result {
        data object Completed : Result
        data class Unavailable(val message: String) : Result
    }

    suspend fun show(
        activity: Activity?,
        activityConfig: RewardedAdActivity?
    ): Result {
        return Result.Unavailable("广告功能未启用")
    }
}
