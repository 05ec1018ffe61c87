package com.meldabex.moodly.h5

import android.net.Uri
import android.webkit.WebView
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.allViews
import com.meldabex.moodly.StubServerRule
import com.meldabex.moodly.appComposeRule
import com.meldabex.moodly.showsText
import com.meldabex.moodly.ui.screens.USER_AGREEMENT_URL
import com.meldabex.moodly.waitForText
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class H5BridgeTest {
    private val stub = StubServerRule()
    private val compose = appComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    private lateinit var webView: WebView

    private fun openAgreement() {
        compose.waitForText("《用户协议》")
        compose.onNodeWithText("《用户协议》").performClick()
        compose.waitForText("用户协议")
        webView = compose.activity.window.decorView.allViews.filterIsInstance<WebView>().single()
    }

    private fun call(callbackId: String, action: String, params: String): String {
        val bridge = shadowOf(webView).getJavascriptInterface("MoodlyNative")
        bridge.javaClass.getMethod("postMessage", String::class.java)
            .invoke(bridge, """{"action":"$action","callbackId":"$callbackId","params":$params}""")
        compose.waitUntil(10_000) { shadowOf(webView).lastEvaluatedJavascript.orEmpty().contains(callbackId) }
        return shadowOf(webView).lastEvaluatedJavascript
    }

    @Test
    fun agreementLinkOpensPageAndBridgeOpensKnownRoutesOnly() {
        openAgreement()
        assertEquals(USER_AGREEMENT_URL, shadowOf(webView).lastLoadedUrl)
        assertTrue(call("c1", "openNativeRoute", """{"route":"nowhere"}""").contains(""""opened":false"""))
        assertTrue(compose.showsText("用户协议"))
        assertTrue(call("c2", "openNativeRoute", """{"route":"wallet"}""").contains(""""opened":true"""))
        compose.waitForText("我的钱包")
    }

    @Test
    fun saveImageRepliesSavedUriOr1005() {
        openAgreement()
        val bytes = byteArrayOf(1, 2, 3)
        val url = stub.server.storeFile(bytes, "image/png")
        // Stands in for MediaStore (absent in Robolectric): the first inserted image.
        val gallery = ByteArrayOutputStream()
        val image = Uri.parse("content://media/external/images/media/1")
        shadowOf(compose.activity.contentResolver).registerOutputStream(image, gallery)
        val saved = call("s1", "saveImage", """{"url":"$url","fileName":"a.png"}""")
        assertTrue(saved, saved.contains(""""saved":true,"uri":"$image""""))
        assertArrayEquals(bytes, gallery.toByteArray())
        assertTrue(call("s2", "saveImage", """{"url":"$url-missing"}""").contains(""""code":1005"""))
    }
}
