/*
 * Keeps the app's feature switches as StateFlows seeded from local defaults, which
 * applyStartupStrategy overwrites from the server startup strategy, falling back to each default
 * when the strategy is null. The plain Boolean getters read the current flow values through the
 * is...Enabled rules, and several also test hideRestrictedFeatures, which returns false as
 * written. UI that must react to changes collects the public StateFlows, while one-shot checks
 * read the getters. applyProfileActivityEntry publishes the profile activity entry on its own,
 * separate from the strategy.
 */
package com.meldabex.moodly.config

import com.meldabex.moodly.core.VersionNameComparator
import com.meldabex.moodly.data.model.AppActivityConfig
import com.meldabex.moodly.data.model.ForceRealNameAuthConfig
import com.meldabex.moodly.data.model.StartupStrategyResponse

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object AppFeatureFlags {
    /**
     * These defaults are the initial flow values and also the fallbacks passed to each strategy
     * accessor or used when the strategy is null.
     */
    private const val defaultPhoneLoginEntryEnabled = false
    private const val defaultWeChatLoginEntryEnabled = false
    private const val defaultVoiceFeatureEnabled = true
    private const val defaultVoiceCallEntryEnabled = true
    private const val defaultCandyEntryEnabled = true
    private const val defaultCandyRechargeEnabled = true
    /**
     * Compared with the hard-coded "1.0.1" in isPhoneInspectEnabled, not with any value read at
     * runtime.
     */
    private const val phoneInspectMinimumEnabledVersion = "1.1.9"
    private const val defaultPhoneInspectEnabled = false
    private const val defaultMembershipAgreementChecked = false
    private const val defaultPostCreateMembershipPaywallEnabled = true
    private const val defaultWeChatMpChatEnabled = false

    /**
     * Each Boolean flow below is written only in applyStartupStrategy and exposed read-only
     * through asStateFlow.
     */
    private val _phoneLoginEntryEnabled = MutableStateFlow(defaultPhoneLoginEntryEnabled)
    val phoneLoginEntryEnabled: StateFlow<Boolean> = _phoneLoginEntryEnabled.asStateFlow()

    private val _weChatLoginEntryEnabled = MutableStateFlow(defaultWeChatLoginEntryEnabled)
    val weChatLoginEntryEnabled: StateFlow<Boolean> = _weChatLoginEntryEnabled.asStateFlow()

    private val _voiceFeatureEnabled = MutableStateFlow(defaultVoiceFeatureEnabled)
    val voiceFeatureEnabledState: StateFlow<Boolean> = _voiceFeatureEnabled.asStateFlow()

    private val _voiceCallEntryEnabled = MutableStateFlow(defaultVoiceCallEntryEnabled)
    val voiceCallEntryEnabledState: StateFlow<Boolean> = _voiceCallEntryEnabled.asStateFlow()

    private val _candyEntryEnabled = MutableStateFlow(defaultCandyEntryEnabled)
    val candyEntryEnabledState: StateFlow<Boolean> = _candyEntryEnabled.asStateFlow()

    private val _candyRechargeEnabled = MutableStateFlow(defaultCandyRechargeEnabled)
    val candyRechargeEnabledState: StateFlow<Boolean> = _candyRechargeEnabled.asStateFlow()

    private val _membershipAgreementDefaultChecked = MutableStateFlow(defaultMembershipAgreementChecked)
    val membershipAgreementDefaultCheckedState: StateFlow<Boolean> = _membershipAgreementDefaultChecked.asStateFlow()

    private val _postCreateMembershipPaywallEnabled = MutableStateFlow(defaultPostCreateMembershipPaywallEnabled)
    val postCreateMembershipPaywallEnabledState: StateFlow<Boolean> = _postCreateMembershipPaywallEnabled.asStateFlow()

    private val _phoneInspectEnabled = MutableStateFlow(defaultPhoneInspectEnabled)
    val phoneInspectEnabledState: StateFlow<Boolean> = _phoneInspectEnabled.asStateFlow()

    private val _weChatMpChatEnabled = MutableStateFlow(defaultWeChatMpChatEnabled)
    val weChatMpChatEnabledState: StateFlow<Boolean> = _weChatMpChatEnabled.asStateFlow()

    /**
     * Starts Disabled, and applyStartupStrategy resets it to Disabled whenever the strategy or its
     * result is null.
     */
    private val _forceRealNameAuthConfig = MutableStateFlow(ForceRealNameAuthConfig.Disabled)
    val forceRealNameAuthConfig: StateFlow<ForceRealNameAuthConfig> = _forceRealNameAuthConfig.asStateFlow()

    /**
     * Null means no entry; set only by applyProfileActivityEntry.
     */
    private val _profileActivityEntry = MutableStateFlow<AppActivityConfig?>(null)
    val profileActivityEntry: StateFlow<AppActivityConfig?> = _profileActivityEntry.asStateFlow()

    /**
     * These getters recompute on every read, so they see the latest flow values but emit nothing;
     * collect the StateFlows to react to changes.
     */
    val paymentEnabled: Boolean
        get() = !hideRestrictedFeatures

    val phoneLoginEnabled: Boolean
        get() = isPhoneLoginEnabled()

    val shareEnabled: Boolean
        get() = !hideRestrictedFeatures

    /**
     * Restricted features are tested twice here, since candyEntryEnabled already applies the same
     * check through isCandyEntryEnabled.
     */
    val checkInEntryEnabled: Boolean
        get() = !hideRestrictedFeatures && candyEntryEnabled

    val inviteCodeEntryEnabled: Boolean
        get() = !hideRestrictedFeatures

    val weChatLoginEnabled: Boolean
        get() = isWeChatLoginEnabled()

    /**
     * Reads the mini-program chat flag directly, with no restricted-features check.
     */
    val weChatBindingEntryEnabled: Boolean
        get() = weChatMpChatEnabledState.value

    val voiceFeatureEnabled: Boolean
        get() = isVoiceFeatureEnabled()

    val voiceCallEntryEnabled: Boolean
        get() = isVoiceCallEntryEnabled()

    val candyEntryEnabled: Boolean
        get() = isCandyEntryEnabled()

    val phoneInspectEnabled: Boolean
        get() = isPhoneInspectEnabled()

    val chatMediaActionsEnabled: Boolean
        get() = false

    val membershipAgreementDefaultChecked: Boolean
        get() = isMembershipAgreementDefaultChecked()

    val postCreateMembershipPaywallEnabled: Boolean
        get() = postCreateMembershipPaywallEnabledState.value

    /**
     * Returns false, so every !hideRestrictedFeatures test passes and only the remote flags
     * decide.
     */
    val hideRestrictedFeatures: Boolean
        get() = false

    /**
     * Returns true, which makes unfinishedProfileEntriesEnabled false.
     */
    val hideUnfinishedProfileEntries: Boolean
        get() = true

    val unfinishedProfileEntriesEnabled: Boolean
        get() = !hideUnfinishedProfileEntries

    val momentsEntryEnabled: Boolean
        get() = true

    /**
     * Each is...Enabled rule takes the value to judge, defaulting to the current flow, so
     * applyStartupStrategy can run the same rule on a fresh remote value before storing it.
     */
    fun isPhoneLoginEnabled(remoteEnabled: Boolean = _phoneLoginEntryEnabled.value): Boolean {
        return remoteEnabled
    }

    fun isWeChatLoginEnabled(remoteEnabled: Boolean = _weChatLoginEntryEnabled.value): Boolean {
        return remoteEnabled
    }

    fun isVoiceFeatureEnabled(remoteEnabled: Boolean = _voiceFeatureEnabled.value): Boolean {
        return remoteEnabled
    }

    fun isVoiceCallEntryEnabled(remoteEnabled: Boolean = _voiceCallEntryEnabled.value): Boolean {
        return remoteEnabled
    }

    /**
     * Adds the restricted-features gate, so the value applyStartupStrategy stores for candy is
     * already gated.
     */
    fun isCandyEntryEnabled(remoteEnabled: Boolean = _candyEntryEnabled.value): Boolean {
        return remoteEnabled && !hideRestrictedFeatures
    }

    fun isCandyRechargeEnabled(remoteEnabled: Boolean = _candyRechargeEnabled.value): Boolean {
        return remoteEnabled && !hideRestrictedFeatures
    }

    /**
     * The remote flag counts only when "1.0.1" compares above phoneInspectMinimumEnabledVersion;
     * otherwise this returns false even if the server turns inspection on.
     */
    fun isPhoneInspectEnabled(remoteEnabled: Boolean = _phoneInspectEnabled.value): Boolean {
        return VersionNameComparator.compare("1.0.1", phoneInspectMinimumEnabledVersion) > 0 && remoteEnabled
    }

    fun isMembershipAgreementDefaultChecked(remoteChecked: Boolean = _membershipAgreementDefaultChecked.value): Boolean {
        return remoteChecked
    }

    /**
     * Requires payment and candy to be enabled and youth mode to be off; for example,
     * youthModeEnabled = true hides the wallet whatever the flags say.
     */
    fun shouldShowCandyWalletEntry(youthModeEnabled: Boolean): Boolean {
        return paymentEnabled && candyEntryEnabled && !youthModeEnabled
    }

    /**
     * Flows are written one after another, so a collector can briefly see new values for some
     * flags and old values for others; a null strategy resets each flag to its default.
     */
    fun applyStartupStrategy(strategy: StartupStrategyResponse?) {
        _phoneLoginEntryEnabled.value = strategy?.androidPhoneLoginEntryEnabled(
            defaultPhoneLoginEntryEnabled
        ) ?: defaultPhoneLoginEntryEnabled
        _weChatLoginEntryEnabled.value = strategy?.androidWeChatLoginEntryEnabled(
            defaultWeChatLoginEntryEnabled
        ) ?: defaultWeChatLoginEntryEnabled
        // The call entry depends on voice: when voice is false the call entry is stored as false
        // whatever the server sends.
        val voiceEnabled = strategy?.androidVoiceFeatureEnabled(defaultVoiceFeatureEnabled) ?: defaultVoiceFeatureEnabled
        _voiceFeatureEnabled.value = voiceEnabled
        _voiceCallEntryEnabled.value = voiceEnabled && (
            strategy?.androidVoiceCallEntryEnabled(
            defaultVoiceCallEntryEnabled
        ) ?: defaultVoiceCallEntryEnabled
        )
        // Candy, recharge and phone-inspect values pass through their is...Enabled rules before
        // storage, so the stored flows already include the restricted-features and version gates.
        _candyEntryEnabled.value = isCandyEntryEnabled(
            strategy?.androidCandyEntryEnabled(defaultCandyEntryEnabled) ?: defaultCandyEntryEnabled
        )
        _candyRechargeEnabled.value = isCandyRechargeEnabled(
            strategy?.androidCandyRechargeEnabled(defaultCandyRechargeEnabled) ?: defaultCandyRechargeEnabled
        )
        _phoneInspectEnabled.value = isPhoneInspectEnabled(
            strategy?.androidPhoneInspectEnabled(defaultPhoneInspectEnabled) ?: defaultPhoneInspectEnabled
        )
        _weChatMpChatEnabled.value = strategy?.androidWeChatMpChatEnabled(defaultWeChatMpChatEnabled) ?: defaultWeChatMpChatEnabled
        _membershipAgreementDefaultChecked.value = strategy?.androidMembershipAgreementDefaultChecked(
            defaultMembershipAgreementChecked
        ) ?: defaultMembershipAgreementChecked
        _postCreateMembershipPaywallEnabled.value = strategy?.androidPostCreateMembershipPaywallEnabled(
            defaultPostCreateMembershipPaywallEnabled
        ) ?: defaultPostCreateMembershipPaywallEnabled
        // Unlike the Boolean flags, the fallback passed here is the current config rather than a
        // constant; only a null strategy or a null result falls back to Disabled.
        _forceRealNameAuthConfig.value = strategy?.forceRealNameAuthConfig(
            _forceRealNameAuthConfig.value
        ) ?: ForceRealNameAuthConfig.Disabled
    }

    fun applyProfileActivityEntry(entry: AppActivityConfig?) {
        // Keeps the entry only when it is non-null and BrandConfig.profileActivityEntryEnabled is
        // true; otherwise it stores null, which clears any earlier entry.
        _profileActivityEntry.value = entry.takeIf {
            it != null && BrandConfig.profileActivityEntryEnabled
        }
    }
}
