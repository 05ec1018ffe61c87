package com.meldabex.moodly.ui.screens

import com.meldabex.moodly.config.BrandConfig

/** The legal pages of the current brand. */
val PRIVACY_POLICY_URL: String = BrandConfig.privacyPolicyUrl
val USER_AGREEMENT_URL: String = BrandConfig.userAgreementUrl
val AUTO_RENEW_AGREEMENT_URL: String = BrandConfig.autoRenewAgreementUrl
