/*
 * Unit-checks voice rules without the stub server or the UI. The chat-settings view model gets a
 * reflective proxy of the API interface, so load and save can be observed directly. The call-error
 * classifiers are fed raw HTTP statuses and JSON bodies.
 */
package com.meldabex.moodly.voice

import android.os.Looper
import com.meldabex.moodly.data.model.ChatSettingsResponse
import com.meldabex.moodly.data.network.VoiceApiService
import com.meldabex.moodly.data.repository.VoiceRepository
import com.meldabex.moodly.data.repository.isVoiceCallIdleNotReadyError
import com.meldabex.moodly.data.repository.isVoiceCallInterruptOnlyError
import com.meldabex.moodly.data.repository.isVoiceCallNoSpeechError
import com.meldabex.moodly.data.repository.isVoiceCallTtsUnavailableError
import com.meldabex.moodly.ui.chat.ChatSettingsViewModel
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VoiceRulesTest {
    @Test
    fun chatSettingsAreNormalisedAsLoadedAndAsSaved() {
        var saved: ChatSettingsResponse? = null
        // The proxy answers each interface method by name: getChatSettings returns deliberately
        // messy values, saveChatSettings records its second argument and echoes it back, and any
        // other method returns an empty list.
        val api = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(VoiceApiService::class.java)) { _, method, args ->
            when (method.name) {
                "getChatSettings" -> ChatSettingsResponse(" ", "often", null, "WeChat", " ", "  " + "戳".repeat(80), null, "")
                "saveChatSettings" -> (args[1] as ChatSettingsResponse).also { saved = it }
                else -> emptyList<Any>()
            }
        } as VoiceApiService
        val viewModel = ChatSettingsViewModel(VoiceRepository(api))
        val looper = shadowOf(Looper.getMainLooper())
        viewModel.load("c1")
        // idle runs the work queued on the shadowed main looper, so the state is updated before it
        // is read.
        looper.idle()
        with(viewModel.uiState.value) {
            // After loading, the suffix of two spaces plus 80 戳 comes back as exactly 60 戳, the
            // unknown frequency "often" becomes "never", and the empty background becomes
            // "#FFFFFF".
            assertEquals(listOf(null, "never", "action", "moderate", "戳".repeat(60), "#FFFFFF"), listOf(voiceId, voiceFrequency, replyMode, stickerFrequency, pokeReceiveSuffix, chatBackground))
        }
        viewModel.selectVoice("voice_1")
        viewModel.save()
        looper.idle()
        // A voice is chosen while the frequency is "never", and save sends "sometimes" instead.
        assertEquals("sometimes", saved?.voiceFrequency)
        viewModel.edit { copy(voiceFrequency = "off") }
        viewModel.save()
        looper.idle()
        // "off" is not kept as written; it is saved as "never".
        assertEquals("never", saved?.voiceFrequency)
    }

    @Test
    fun callControlErrorsNeedBothTheStatusAndTheBodyCode() {
        fun body(code: Int) = """{"code":$code,"msg":"x"}"""
        // Each classifier needs the matching HTTP status and body code together. For example,
        // 42201 under status 400 is rejected, and under 422 it is accepted.
        assertTrue(isVoiceCallInterruptOnlyError(409, body(40901)))
        assertFalse(isVoiceCallInterruptOnlyError(409, body(40902)))
        assertTrue(isVoiceCallIdleNotReadyError(409, body(40902)))
        assertFalse(isVoiceCallNoSpeechError(400, body(42201)))
        assertTrue(isVoiceCallNoSpeechError(422, body(42201)))
        assertTrue(isVoiceCallTtsUnavailableError(503, body(50301)))
    }
}
