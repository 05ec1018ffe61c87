package com.meldabex.moodly

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.meldabex.moodly.stubs.StubServer
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.rules.ExternalResource

/** Starts the stub backend on 127.0.0.1 and points the app at it, before the activity starts. */
class StubServerRule : ExternalResource() {
    lateinit var server: StubServer

    override fun before() {
        server = StubServer().start()
        System.setProperty("moodly.apiBaseUrl", server.baseUrl)
    }

    override fun after() {
        server.stop()
        System.clearProperty("moodly.apiBaseUrl")
    }
}

/** Waits until a node with [text] exists (network answers arrive outside Compose's idling). */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 10_000) {
    waitUntil(timeoutMillis) { hasText(text, substring) }
}

fun SemanticsNodeInteractionsProvider.hasText(text: String, substring: Boolean = false): Boolean =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

/**
 * MainActivity under the Compose test rule. Effects run on a queued test dispatcher, as they run on
 * the main thread in the app: an answer arriving on a network thread resumes on the test's main thread.
 */
@OptIn(ExperimentalTestApi::class)
fun appComposeRule() = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
