package com.meldabex.moodly.ui.auth

import android.app.Activity
import androidx.lifecycle.ViewModel
import com.meldabex.moodly.ads.ColdSplashAdConfig
import com.meldabex.moodly.ads.ColdSplashAdCoordinator
import com.meldabex.moodly.config.AppFeatureFlags
import com.meldabex.moodly.core.Resource
import com.meldabex.moodly.data.local.SessionStore
import com.meldabex.moodly.data.repository.StartupStrategyRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class SplashViewModel @Inject constructor(
    private val startupStrategyRepository: StartupStrategyRepository,
    private val coldSplashAdCoordinator: ColdSplashAdCoordinator,
    private val sessionStore: SessionStore
) : ViewModel() {
    /**
     * Fetches the startup strategy for every user and applies it (a failed fetch leaves the flags
     * as they are), shows the cold-splash ad, then tells whether a stored session exists.
     */
    suspend fun start(activity: Activity?): Boolean {
        val strategy = when (
            val response = startupStrategyRepository.fetchStartupStrategy("android", "1.0.1", "xiaomi")
        ) {
            is Resource.Success -> response.data
            else -> null
        }
        if (strategy != null) AppFeatureFlags.applyStartupStrategy(strategy)
        coldSplashAdCoordinator.showBeforeHome(activity, ColdSplashAdConfig.from(strategy))
        return sessionStore.isLoggedIn
    }
}
