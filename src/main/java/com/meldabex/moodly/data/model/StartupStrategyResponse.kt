package com.meldabex.moodly.data.model

import com.google.gson.annotations.SerializedName

/**
 * The server's startup strategy (GET api/app/startup-strategy). Every switch may be absent: each
 * accessor gives the server's value, or the caller's default when the field is missing.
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
    fun androidPhoneLoginEntryEnabled(default: Boolean): Boolean = phoneLoginEntryEnabled ?: default

    fun androidWeChatLoginEntryEnabled(default: Boolean): Boolean = weChatLoginEntryEnabled ?: default

    fun androidVoiceFeatureEnabled(default: Boolean): Boolean = voiceFeatureEnabled ?: default

    fun androidVoiceCallEntryEnabled(default: Boolean): Boolean = voiceCallEntryEnabled ?: default

    fun androidCandyEntryEnabled(default: Boolean): Boolean = candyEntryEnabled ?: default

    fun androidCandyRechargeEnabled(default: Boolean): Boolean = candyRechargeEnabled ?: default

    fun androidPhoneInspectEnabled(default: Boolean): Boolean = phoneInspectEnabled ?: default

    fun androidWeChatMpChatEnabled(default: Boolean): Boolean = weChatMpChatEnabled ?: default

    fun androidMembershipAgreementDefaultChecked(default: Boolean): Boolean =
        membershipAgreementDefaultChecked ?: default

    fun androidPostCreateMembershipPaywallEnabled(default: Boolean): Boolean =
        postCreateMembershipPaywallEnabled ?: default

    fun forceRealNameAuthConfig(current: ForceRealNameAuthConfig): ForceRealNameAuthConfig =
        forceRealNameAuth ?: current
}
