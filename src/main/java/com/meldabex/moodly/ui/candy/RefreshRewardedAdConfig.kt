/*
 * Reloads the rewarded-ad config from the task center repository and writes it into
 * CandyViewModel's UI state.
 */
package com.meldabex.moodly.ui.candy

import com.meldabex.moodly.core.Resource

internal suspend fun CandyViewModel.refreshRewardedAdConfig() {
        when (val response = taskCenterRepository.getRewardedAdConfig()) {
            is Resource.Success -> {
                val activity = response.data
                // A config is kept only when featureEnabled is true and placementId is non-blank.
                // Otherwise the field is set to null, the same as on error.
                _uiState.value = _uiState.value.copy(
                    rewardedAdActivity = activity
                        .takeIf { it.featureEnabled && it.placementId.isNotBlank() }
                )
            }
            is Resource.Error -> {
                // A failure clears any earlier config instead of keeping a stale one.
                _uiState.value = _uiState.value.copy(rewardedAdActivity = null)
            }
            is Resource.Loading -> Unit
        }
    }
