package com.meldabex.moodly.ui.membership

/**
 * Whether the server's VIP state grants membership now: only a VIP whose expiry (epoch ms) lies
 * ahead. Without an expiry there is nothing ahead, so it is not active.
 */
fun isVipEntitlementActive(isVip: Boolean, vipExpireAt: Long?): Boolean =
    isVip && vipExpireAt != null && vipExpireAt > System.currentTimeMillis()
