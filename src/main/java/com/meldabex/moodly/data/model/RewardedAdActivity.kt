package com.meldabex.moodly.data.model

import com.google.gson.annotations.SerializedName

/** The rewarded-ad activity's config: whether it runs, and the ad placement to show. */
data class RewardedAdActivity(
    @SerializedName("feature_enabled") val featureEnabled: Boolean = false,
    @SerializedName("placement_id") val placementId: String = ""
)
