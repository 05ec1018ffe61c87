/*
 * Robolectric tests of app start against the stub server: a fresh run shows the brand name on the
 * splash and then reaches the phone-login entry, and signing in lands on the home screen that
 * shows 消息.
 */
package com.meldabex.moodly

import androidx.compose.ui.test.onNodeWithText
import com.meldabex.moodly.config.BrandConfig
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val stub = StubServerRule()
    private val compose = appComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    @Test
    fun newUserGoesFromSplashToLogin() {
        compose.onNodeWithText(BrandConfig.appName).assertExists()
        compose.waitForText("手机号登录")
    }

    @Test
    fun signInReachesHome() {
        compose.signIn(stub.server)
        compose.waitForText("消息")
    }
}
