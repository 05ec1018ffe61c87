/*
 * Tests of the H5 page's native bridge. A test opens the agreement page in the app's WebView,
 * posts JSON messages to the object registered as MoodlyNative, and reads the JavaScript that the
 * app evaluates in reply. The bridge is reached through Robolectric's shadow WebView: the
 * interface object is fetched by name, and each reply is recognised by the callback id it carries.
 * The stub server holds the uploaded and downloadable files, so the byte contents can be checked
 * on both sides.
 */
package com.meldabex.moodly.h5

import android.net.Uri
import android.webkit.WebView
import androidx.core.view.allViews
import com.meldabex.moodly.StubServerRule
import com.meldabex.moodly.appComposeRule
import com.meldabex.moodly.clickInTurn
import com.meldabex.moodly.pickImages
import com.meldabex.moodly.showsText
import com.meldabex.moodly.signIn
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

    /**
     * Set by openAgreement. call uses it, so an agreement page must have been opened first.
     */
    private lateinit var webView: WebView

    /** Opens the agreement page by the login screen's link, or by [path] (clicked in turn). */
    private fun openAgreement(vararg path: String = arrayOf("《用户协议》")) {
        compose.clickInTurn(*path)
        // A lambda, so the view tree is searched again on every poll.
        val webViews = { compose.activity.window.decorView.allViews.filterIsInstance<WebView>().toList() }
        compose.waitUntil(10_000) { webViews().isNotEmpty() }
        // Exactly one WebView must be showing, and later calls use that one.
        webView = webViews().single()
    }

    /**
     * Builds the bridge message from action, callbackId and the raw params JSON, and invokes
     * postMessage reflectively. answer then runs, for example to pick images for a request waiting
     * on a picker. The wait ends once the latest evaluated script mentions callbackId, so each
     * call in a test needs an id that no earlier reply contains.
     */
    private fun call(callbackId: String, action: String, params: String, answer: () -> Unit = {}): String {
        val bridge = shadowOf(webView).getJavascriptInterface("MoodlyNative")
        bridge.javaClass.getMethod("postMessage", String::class.java)
            .invoke(bridge, """{"action":"$action","callbackId":"$callbackId","params":$params}""")
        answer()
        compose.waitUntil(10_000) { shadowOf(webView).lastEvaluatedJavascript.orEmpty().contains(callbackId) }
        return shadowOf(webView).lastEvaluatedJavascript
    }

    @Test
    fun agreementLinkOpensPageAndBridgeOpensKnownRoutesOnly() {
        openAgreement()
        assertEquals(USER_AGREEMENT_URL, shadowOf(webView).lastLoadedUrl)
        // The script injected after each load posts to the channel that the bridge is registered under.
        webView.webViewClient.onPageFinished(webView, USER_AGREEMENT_URL)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("MoodlyNative.postMessage("))
        // An unknown route is refused, and the agreement page stays open.
        assertTrue(call("c1", "openNativeRoute", """{"route":"nowhere"}""").contains(""""opened":false"""))
        assertTrue(compose.showsText("用户协议"))
        assertTrue(call("c2", "openNativeRoute", """{"route":"wallet"}""").contains(""""opened":true"""))
        compose.waitForText("我的钱包")
        // Going back from the wallet brings the agreement page up again, and the WebView is found
        // anew for the next call.
        openAgreement("返回")
        // initialTier preselects the yearly plan on the membership screen.
        assertTrue(call("c3", "openNativeRoute", """{"route":"membership","initialTier":"yearly"}""").contains(""""opened":true"""))
        compose.waitForText("已选：年度会员")
    }

    @Test
    fun pickedImagesReplyTheirUploadedUrlsOr1003() {
        compose.signIn(stub.server)
        // Signed in, the agreement is reached through the profile's about page rather than the
        // login link.
        openAgreement("我的", "设置", "关于我们", "用户协议")
        val a = Uri.parse("content://picked/a.png") to byteArrayOf(1)
        val b = Uri.parse("content://picked/b.png") to byteArrayOf(2)
        val both = call("p1", "pickImage", "{}") { compose.pickImages(compose.activity, a, b) }
        val images = stub.server.files.filterValues { it.first.startsWith("image") }
        assertEquals(setOf<Byte>(1, 2), images.values.map { it.second.single() }.toSet())
        // Each uploaded image's file path appears in the reply.
        images.keys.forEach { assertTrue(both, both.contains("/files/$it")) }
        val empty = Uri.parse("content://picked/empty.png") to ByteArray(0)
        // An empty image is answered with error code 1003.
        assertTrue(call("p2", "pickImage", "{}") { compose.pickImages(compose.activity, empty) }.contains(""""code":1003"""))
    }

    @Test
    fun saveImageRepliesSavedUriOr1005() {
        openAgreement()
        val bytes = byteArrayOf(1, 2, 3)
        // Stores the bytes on the stub server and returns the URL they can be downloaded from.
        val url = stub.server.storeFile(bytes, "image/png")
        // Stands in for MediaStore (absent in Robolectric): the first inserted image.
        val gallery = ByteArrayOutputStream()
        val image = Uri.parse("content://media/external/images/media/1")
        shadowOf(compose.activity.contentResolver).registerOutputStream(image, gallery)
        val saved = call("s1", "saveImage", """{"url":"$url","fileName":"a.png"}""")
        // The reply names the URI that the image was written to, and the gallery stream received
        // the downloaded bytes unchanged.
        assertTrue(saved, saved.contains(""""saved":true,"uri":"$image""""))
        assertArrayEquals(bytes, gallery.toByteArray())
        // A URL the server does not have is answered with error code 1005.
        assertTrue(call("s2", "saveImage", """{"url":"$url-missing"}""").contains(""""code":1005"""))
    }
}
