package com.meldabex.moodly.data.model

import com.google.gson.annotations.SerializedName

/** The signed-in user, as the server reports it. vipExpireAt is epoch milliseconds. */
data class User(
    val id: String = "",
    val phone: String? = null,
    val nickname: String = "",
    @SerializedName("avatar_url") val avatarUrl: String? = null,
    @SerializedName("is_vip") val isVip: Boolean = false,
    @SerializedName("vip_expire_at") val vipExpireAt: Long? = null,
    @SerializedName("real_name_verified") val realNameVerified: Boolean = false,
    @SerializedName("real_name_masked") val realNameMasked: String? = null,
    @SerializedName("id_number_masked") val idNumberMasked: String? = null,
    @SerializedName("wechat_bound") val weChatBound: Boolean = false,
    @SerializedName("invite_code") val inviteCode: String? = null
)
