/*
 * Gson-mapped profile of an official account; absent fields default to a fixed nickname, official
 * true and enabled false.
 */
package com.meldabex.moodly.data.model

import com.google.gson.annotations.SerializedName

data class OfficialAccountProfile(
    val uid: String = "",
    val nickname: String = "官方小助手",
    @SerializedName("avatar_url") val avatarUrl: String = "",
    val bio: String = "",
    @SerializedName("is_official") val isOfficial: Boolean = true,
    val enabled: Boolean = false
)
