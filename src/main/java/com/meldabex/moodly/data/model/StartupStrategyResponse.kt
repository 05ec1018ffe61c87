/*
 * Startup-strategy and auth bodies. Each startup switch is nullable, so a key missing from the
 * server's JSON stays null and its accessor returns the caller's default. The other classes are
 * request and response bodies for phone login, real-name submission, an activity config and the
 * rewarded-ad config.
 */
package com.meldabex.moodly.data.model

import com.google.gson.annotations.SerializedName

/**
 * Gson sets fields by reflection, so a missing key leaves null. This is how an unset switch
 * differs from an explicit false.
 */
data class StartupStrategyResponse(
    @SerializedName("android_phone_login_entry_enabled") val phoneLoginEntryEnabled: Boolean? = null,
    @SerializedName("android_wechat_login_entry_enabled") val weChatLoginEntryEnabled: Boolean? = null,
    @SerializedName("android_voice_feature_enabled") val voiceFeatureEnabled: Boolean? = null,
    @SerializedName("android_voice_call_entry_enabled") val voiceCallEntryEnabled: Boolean? = null,
    @SerializedName("android_candy_entry_enabled") val candyEntryEnabled: Boolean? = null,
    @SerializedName("android_candy_recharge_enabled") val candyRechargeEnabled: Boolean? = null,
    @SerializedName("android_phone_inspect_enabled") val phoneInspectEnabled: Boolean? = null,
    @SerializedName("android_wechat_mp_chat_enabled") val weChatMpChatEnabled: Boolean? = null,
    @SerializedName("android_membership_agreement_default_checked") val membershipAgreementDefaultChecked: Boolean? = null,
    @SerializedName("android_post_create_membership_paywall_enabled") val postCreateMembershipPaywallEnabled: Boolean? = null,
    @SerializedName("force_real_name_auth") val forceRealNameAuth: ForceRealNameAuthConfig? = null
) {
    /**
     * Example: phoneLoginEntryEnabled null with default true returns true; an explicit false from
     * the server returns false whatever the default.
     */
    fun androidPhoneLoginEntryEnabled(default: Boolean) = phoneLoginEntryEnabled ?: default
    fun androidWeChatLoginEntryEnabled(default: Boolean) = weChatLoginEntryEnabled ?: default
    fun androidVoiceFeatureEnabled(default: Boolean) = voiceFeatureEnabled ?: default
    fun androidVoiceCallEntryEnabled(default: Boolean) = voiceCallEntryEnabled ?: default
    fun androidCandyEntryEnabled(default: Boolean) = candyEntryEnabled ?: default
    fun androidCandyRechargeEnabled(default: Boolean) = candyRechargeEnabled ?: default
    fun androidPhoneInspectEnabled(default: Boolean) = phoneInspectEnabled ?: default
    fun androidWeChatMpChatEnabled(default: Boolean) = weChatMpChatEnabled ?: default
    fun androidMembershipAgreementDefaultChecked(default: Boolean) = membershipAgreementDefaultChecked ?: default
    fun androidPostCreateMembershipPaywallEnabled(default: Boolean) = postCreateMembershipPaywallEnabled ?: default
    /**
     * The real-name auth config works the same way and keeps the caller's current value when the
     * server sends none.
     */
    fun forceRealNameAuthConfig(current: ForceRealNameAuthConfig) = forceRealNameAuth ?: current
}

data class PhoneLoginRequest(val phone: String, val code: String)

data class LoginResponse(val token: String, val user: User)

data class RealNameAuthRequest(val name: String, @SerializedName("id_number") val idNumber: String)

data class AppActivityConfig(
    @SerializedName("activity_id") val activityId: String = "",
    val title: String = "",
    val url: String = ""
)

/**
 * featureEnabled defaults to false, so a response without that key leaves the rewarded ad off.
 */
data class RewardedAdActivity(
    @SerializedName("feature_enabled") val featureEnabled: Boolean = false,
    @SerializedName("placement_id") val placementId: String = ""
)
