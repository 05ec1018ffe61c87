package com.meldabex.moodly.data.model

import com.google.gson.annotations.SerializedName

/** An operations activity the profile tab can link to (opened as a web page). */
data class AppActivityConfig(
    @SerializedName("activity_id") val activityId: String = "",
    val title: String = "",
    val url: String = ""
)
