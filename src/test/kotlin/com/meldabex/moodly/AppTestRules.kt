package com.meldabex.moodly

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.meldabex.moodly.stubs.StubServer
import com.meldabex.moodly.ui.auth.StartupStrategyRefreshViewModel
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Starts the stub backend on 127.0.0.1 and points the app at it, before the activity starts. */
class StubServerRule : ExternalResource() {
    lateinit var server: StubServer

    override fun before() {
        server = StubServer().start()
        System.setProperty("moodly.apiBaseUrl", server.baseUrl)
    }

    override fun after() {
        // Runs what the closed activity posted: Robolectric drops it, and Compose's snapshot apply then stays stuck.
        shadowOf(Looper.getMainLooper()).idle()
        server.stop()
        System.clearProperty("moodly.apiBaseUrl")
    }
}

/** Waits until a node with [text] exists (network answers arrive outside Compose's idling). */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 10_000) {
    waitUntil(timeoutMillis) { showsText(text, substring) }
}

fun SemanticsNodeInteractionsProvider.showsText(text: String, substring: Boolean = false): Boolean =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

/**
 * MainActivity under the Compose test rule. Effects run on a queued test dispatcher, as they run on
 * the main thread in the app: an answer arriving on a network thread resumes on the test's main thread.
 */
@OptIn(ExperimentalTestApi::class)
fun appComposeRule() = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

/** Clicks each label in turn once it shows, by its click action: a label below the screen's edge is clicked too. */
fun ComposeTestRule.clickInTurn(vararg labels: String, substring: Boolean = false) = labels.forEach {
    waitForText(it, substring)
    onNodeWithText(it, substring).performSemanticsAction(SemanticsActions.OnClick)
}

/** Signs in from the login screen with the SMS code that the stub server logged; ends on Home. */
fun ComposeTestRule.signIn(server: StubServer, phone: String = "13800138000") {
    waitForText("手机号登录")
    onNodeWithText("手机号登录").performClick()
    waitForText("获取验证码")
    onNode(hasSetTextAction() and hasText("手机号")).performTextInput(phone)
    onNodeWithText("获取验证码").performClick()
    waitUntil(10_000) { server.smsLog.any { it.startsWith(phone) } }
    waitForText("验证码")
    val code = server.smsLog.last { it.startsWith(phone) }.substringAfter(' ')
    onNode(hasSetTextAction() and hasText("验证码")).performTextInput(code)
    onNodeWithText("登录").performClick()
}

/** Answers the photo picker that [activity] started with [images] (an empty image cannot be read). */
fun ComposeTestRule.pickImages(activity: Activity, vararg images: Pair<Uri, ByteArray>) {
    val shadow = shadowOf(activity)
    waitUntil(10_000) { shadow.peekNextStartedActivityForResult() != null }
    images.forEach { (uri, bytes) -> shadowOf(activity.contentResolver).registerInputStream(uri, bytes.inputStream()) }
    val picked = Intent().setData(images[0].first)
    picked.clipData = ClipData.newRawUri(null, images[0].first).apply { images.drop(1).forEach { addItem(ClipData.Item(it.first)) } }
    shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, picked)
}

/** Turns the candy entry off in the server's strategy and has the signed-in app fetch it again. */
fun turnCandyEntryOff(activity: MainActivity, server: StubServer) {
    server.strategy["android_candy_entry_enabled"] = false
    ViewModelProvider(activity)[StartupStrategyRefreshViewModel::class.java].refreshForAuthenticatedUser()
}
