/*
 * Fetches a startup strategy from the repository and, on success, applies it to the shared
 * AppFeatureFlags. Error and loading results are dropped, so the flags keep whatever values they
 * already held.
 */
package com.meldabex.moodly.ui.auth

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldabex.moodly.config.AppFeatureFlags
import com.meldabex.moodly.core.Resource
import com.meldabex.moodly.data.model.StartupStrategyResponse
import com.meldabex.moodly.data.repository.StartupStrategyRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.launch

@HiltViewModel
class StartupStrategyRefreshViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val startupStrategyRepository: StartupStrategyRepository
) : ViewModel() {

    /**
     * The fetch runs in viewModelScope, so it is cancelled if the ViewModel is cleared before the
     * repository returns. Calling this twice starts two independent fetches, and whichever
     * succeeds last sets the flags.
     */
    fun refreshForAuthenticatedUser() {
        viewModelScope.launch {
            when (
                val response = startupStrategyRepository.fetchStartupStrategy(
                    "android",
                    "1.0.1",
                    "xiaomi"
                )
            ) {
                is Resource.Error -> Unit
                is Resource.Loading -> Unit
                is Resource.Success -> AppFeatureFlags.applyStartupStrategy(response.data as StartupStrategyResponse)
            }
        }
    }
}
