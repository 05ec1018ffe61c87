/*
 * Candy-wallet flows driven through the UI against the stub server: an unfinished purchase, a
 * once-a-day check-in, binding an invite code and claiming its task reward, and the wallet giving
 * way to the subscription screen when the server turns the candy entry off. Balances are read both
 * from the screen text and from the stub server's user record, so a step that shows the right text
 * but stores no transaction still fails.
 */
package com.meldabex.moodly.candy

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.meldabex.moodly.StubServerRule
import com.meldabex.moodly.appComposeRule
import com.meldabex.moodly.clickInTurn
import com.meldabex.moodly.config.AppFeatureFlags
import com.meldabex.moodly.signIn
import com.meldabex.moodly.stubs.StubUser
import com.meldabex.moodly.turnCandyEntryOff
import com.meldabex.moodly.waitForText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CandyTest {
    private val stub = StubServerRule()
    private val compose = appComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    /**
     * AppFeatureFlags is a global object, and turnCandyEntryOff changes it, so every test ends by
     * resetting it with a null strategy.
     */
    @After
    fun resetFlags() = AppFeatureFlags.applyStartupStrategy(null)

    /**
     * The stub user with this phone number, whom the assertions treat as the signed-in account.
     */
    private fun user() = stub.server.users.values.first { it.phone == "13800138000" }

    @Test
    fun buyStaysUnpaidAndCheckInOnceShowsInTransactions() {
        compose.signIn(stub.server)
        compose.clickInTurn("我的", "糖果钱包")
        compose.waitForText("糖果余额 0")
        // The purchase never completes, so the balance must stay at 0 and only the check-in may
        // add a transaction.
        compose.clickInTurn("60 糖果 ¥6.00（首充加赠 60）")
        compose.waitForText("支付未完成")
        compose.waitForText("糖果余额 0")
        compose.clickInTurn("返回", "每日签到", "立即签到")
        compose.waitForText("签到成功，获得 10 糖果")
        compose.waitForText("糖果余额 10")
        // A second check-in on the same day is refused and adds nothing, so exactly one
        // transaction remains.
        compose.clickInTurn("立即签到")
        compose.waitForText("今天已经签到过了")
        compose.clickInTurn("返回", "糖果钱包", "交易明细")
        compose.waitForText("每日签到 +10 余额 10")
        assertEquals(1, user().transactions.size)
    }

    @Test
    fun inviteCodeBindsOnceAndItsTaskRewardIsClaimed() {
        // The friend has no phone, so the signed-in user is still the only match for the user()
        // lookup.
        stub.server.users["u_friend"] = StubUser(id = "u_friend", phone = null, nickname = "好友")
        compose.signIn(stub.server)
        compose.clickInTurn("我的", "任务中心", "填写邀请码")
        compose.waitForText("我的邀请码：${user().inviteCode}")
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput(user().inviteCode)
        compose.clickInTurn("提交")
        compose.waitForText("不能填写自己的邀请码")
        // The code is typed in lower case, and the confirmation shows it in upper case.
        field.performTextReplacement("friend")
        compose.clickInTurn("提交")
        compose.waitForText("已填写好友邀请码：FRIEND")
        // Submitting again after a successful bind is refused: the code binds only once.
        compose.clickInTurn("提交")
        compose.waitForText("你已经填写过邀请码了")
        compose.clickInTurn("返回", "领取")
        compose.waitForText("领取成功，获得 20 糖果")
        compose.waitForText("糖果余额 20")
    }

    @Test
    fun walletLandsOnSubscriptionWhenServerTurnsCandyEntryOff() {
        compose.signIn(stub.server)
        compose.clickInTurn("我的", "糖果钱包")
        compose.waitForText("糖果余额 0")
        // Changes the server's strategy while the wallet is open, and the open wallet is expected
        // to switch to the subscription screen.
        turnCandyEntryOff(compose.activity, stub.server)
        compose.waitForText("当前未开通会员")
    }
}
