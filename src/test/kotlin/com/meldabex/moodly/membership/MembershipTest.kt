/*
 * Drives the signed-in app against the stub server to check the membership paywall, and checks the
 * VIP expiry rule on its own. The steps must run in this order: the candy screen reaches the
 * subscription page, the profile's member centre shows the monthly plan, and subscribing is
 * refused until the agreement is ticked. After that, the purchase ends with 支付未完成 and the page
 * shows no membership. The last assertion confirms on the server that the user's VIP flag stayed
 * false.
 */
package com.meldabex.moodly.membership

import com.meldabex.moodly.StubServerRule
import com.meldabex.moodly.appComposeRule
import com.meldabex.moodly.clickInTurn
import com.meldabex.moodly.signIn
import com.meldabex.moodly.ui.membership.isVipEntitlementActive
import com.meldabex.moodly.waitForText
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MembershipTest {
    private val stub = StubServerRule()
    private val compose = appComposeRule()

    /**
     * The stub rule is the outer rule, so its before step runs ahead of the Compose rule's and its
     * after step runs last; the server is therefore ready before the app launches.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    @Test
    fun subscriptionOpensFromCoinBalanceAndProfileNeedsTheAgreementAndEndsUnpaid() {
        compose.signIn(stub.server)
        compose.clickInTurn("糖果", "开通会员")
        compose.waitForText("立即开通")
        compose.clickInTurn("返回", "返回", "我的")
        compose.clickInTurn("会员中心")
        compose.waitForText("月度会员 ¥30.00")
        compose.clickInTurn("立即开通")
        // The account stub's startup strategy sets android_membership_agreement_default_checked to
        // false, so the first tap of 立即开通 must show this prompt.
        compose.waitForText("请先阅读并同意会员协议和自动续费服务协议")
        compose.clickInTurn("我已阅读并同意")
        compose.clickInTurn("立即开通")
        compose.waitForText("支付未完成")
        compose.waitForText("当前未开通会员")
        // first throws if no stored user has the sign-in phone; this asserts on the server record,
        // not just the screen.
        assertFalse(stub.server.users.values.first { it.phone == "13800138000" }.isVip)
    }
}

/**
 * Plain JUnit with no runner, because isVipEntitlementActive is called directly.
 */
class VipEntitlementTest {
    @Test
    fun vipIsActiveOnlyWhileItsExpiryLiesAhead() {
        // Expiries sit one minute either side of now, so the few milliseconds the test takes
        // cannot flip a result.
        val now = System.currentTimeMillis()
        assertTrue(isVipEntitlementActive(true, now + 60_000))
        assertFalse(isVipEntitlementActive(true, now - 60_000))
        // A missing expiry counts as inactive here, unlike the chat stub's check, which treats a
        // null vipExpireAt as Long.MAX_VALUE.
        assertFalse(isVipEntitlementActive(true, null))
        assertFalse(isVipEntitlementActive(false, now + 60_000))
    }
}
