/*
 * Account flows driven through the UI against the stub server, plus plain JUnit checks of how
 * AppFeatureFlags folds a startup-strategy response into its switches. The UI tests cover SMS-code
 * sign-in, a kept session across a relaunch, logging out, and forced real-name authentication.
 * They read and change the stub server's state (its SMS log, issued tokens and strategy map) so
 * that assertions can reach past the screen. The rule checks in StartupStrategyRulesTest change
 * AppFeatureFlags, which is a global object, so its values carry over to any later test in the
 * same run.
 */
package com.meldabex.moodly.account

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.meldabex.moodly.MainActivity
import com.meldabex.moodly.StubServerRule
import com.meldabex.moodly.appComposeRule
import com.meldabex.moodly.clickInTurn
import com.meldabex.moodly.config.AppFeatureFlags
import com.meldabex.moodly.data.model.ForceRealNameAuthConfig
import com.meldabex.moodly.data.model.StartupStrategyResponse
import com.meldabex.moodly.signIn
import com.meldabex.moodly.waitForText
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val stub = StubServerRule()
    private val compose = appComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    /**
     * The label is matched by hasText on an editable node, so the field's label must be part of
     * its semantics text. Replacement overwrites what is already there, which lets the same field
     * be typed into twice in one test.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Signs in, then opens the 我的 tab and waits until 设置 is shown, so each caller starts on the
     * profile page.
     */
    private fun signInToProfile() {
        compose.signIn(stub.server)
        compose.waitForText("消息")
        click("我的")
        compose.waitForText("设置")
    }

    @Test
    fun wrongCodeShowsServerMessageThenRightCodeSignsIn() {
        compose.waitForText("手机号登录")
        click("手机号登录")
        type("手机号", "13900001111")
        click("获取验证码")
        compose.waitForText("验证码")
        // The newest SMS log entry holds the code after its first space. The wrong code is picked
        // so that it always differs from the real one: 111111 when the real code is 000000, and
        // 000000 otherwise.
        val code = stub.server.smsLog.last().substringAfter(' ')
        type("验证码", if (code == "000000") "111111" else "000000")
        click("登录")
        compose.waitForText("验证码错误")
        type("验证码", code)
        click("登录")
        compose.waitForText("消息")
    }

    @Test
    fun restartWithKeptSessionGoesFromSplashToHome() {
        signInToProfile()
        // Launches a second MainActivity in the same process while the session from the first
        // sign-in is still kept, so the splash should go straight to home.
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("消息")
    }

    @Test
    fun logOutReturnsToLoginAndOldTokenIsRefused() {
        signInToProfile()
        // single() also asserts that sign-in issued exactly one token.
        val token = stub.server.tokens.keys.single()
        compose.clickInTurn("设置", "退出登录")
        compose.waitForText("手机号登录")
        // Calls the stub's profile endpoint directly with the old token, without going through the
        // app, to prove that the token was revoked and not just forgotten locally.
        val request = URL(stub.server.baseUrl + "/api/user/me").openConnection() as HttpURLConnection
        request.setRequestProperty("Authorization", "Bearer $token")
        assertEquals(401, request.responseCode)
    }

    @Test
    fun forcedRealNameAuthRefusesWrongIdAndPassesValidOne() {
        // The strategy entry is set before sign-in so that the app gets forced real-name auth in
        // the startup strategy it fetches.
        stub.server.strategy["force_real_name_auth"] = mapOf("enabled" to true, "title" to "请先实名认证")
        compose.signIn(stub.server)
        compose.waitForText("请先实名认证")
        type("真实姓名", "张三")
        // This ID number is expected to be refused. The one typed next differs only in its last
        // character and is expected to pass.
        type("身份证号", "110105194912310021")
        click("去认证")
        compose.waitForText("身份证号码不正确，请核对后重新输入")
        type("身份证号", "11010519491231002X")
        click("去认证")
        compose.waitForText("已实名认证")
        click("返回首页")
        compose.waitForText("消息")
    }
}

/**
 * Works on AppFeatureFlags alone, with no activity and no Robolectric runner.
 */
class StartupStrategyRulesTest {
    @Test
    fun missingSwitchesTakeDefaultsAndVersionGateKeepsPhoneInspectOff() {
        AppFeatureFlags.applyStartupStrategy(
            StartupStrategyResponse(voiceFeatureEnabled = false, voiceCallEntryEnabled = true, phoneInspectEnabled = true)
        )
        // Expected values in order: phone login off and candy entry and paywall on, although the
        // response did not set any of them; voice-call entry off although the response set it to
        // true; phone inspect off although the response set it to true.
        assertEquals(listOf(false, true, true, false, false), with(AppFeatureFlags) {
            listOf(phoneLoginEnabled, candyEntryEnabled, postCreateMembershipPaywallEnabled, voiceCallEntryEnabled, phoneInspectEnabledState.value)
        })
    }

    @Test
    fun forcedConfigIsKeptWhenAbsentResetByNoStrategyAndFallsBackToBuiltInWording() {
        val forced = ForceRealNameAuthConfig(enabled = true, title = "  ", button = "立即认证")
        // The second response has no forceRealNameAuth field, and the forced config is expected to
        // outlive it.
        AppFeatureFlags.applyStartupStrategy(StartupStrategyResponse(forceRealNameAuth = forced))
        AppFeatureFlags.applyStartupStrategy(StartupStrategyResponse())
        val kept = AppFeatureFlags.forceRealNameAuthConfig.value
        // The blank title falls back to the built-in wording, while the non-blank button text is
        // kept as given.
        assertEquals(listOf(true, "需要完成实名认证", "立即认证"), listOf(kept.enabled, kept.effectiveTitle, kept.effectiveButton))
        // A null strategy, unlike a response with the field left out, resets the forced config to
        // disabled.
        AppFeatureFlags.applyStartupStrategy(null)
        assertFalse(AppFeatureFlags.forceRealNameAuthConfig.value.enabled)
    }
}
