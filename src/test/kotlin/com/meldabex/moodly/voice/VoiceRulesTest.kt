package com.meldabex.moodly.voice

import android.os.Looper
import com.meldabex.moodly.data.model.ChatSettingsResponse
import com.meldabex.moodly.data.network.VoiceApiService
import com.meldabex.moodly.data.repository.VoiceCallTtsUnavailableException
import com.meldabex.moodly.data.repository.VoiceRepository
import com.meldabex.moodly.data.repository.isVoiceCallIdleNotReadyError
import com.meldabex.moodly.data.repository.isVoiceCallInterruptOnlyError
import com.meldabex.moodly.data.repository.isVoiceCallNoSpeechError
import com.meldabex.moodly.data.repository.isVoiceCallTtsUnavailableError
import com.meldabex.moodly.data.repository.toVoiceCallControlIfNeeded
import com.meldabex.moodly.ui.chat.ChatSettingsViewModel
import java.lang.reflect.Proxy
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class VoiceRulesTest {
    @Test
    fun chatSettingsAreNormalisedAsLoadedAndAsSaved() {
        var saved: ChatSettingsResponse? = null
        val api = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(VoiceApiService::class.java)) { _, method, args ->
            when (method.name) {
                "getChatSettings" -> ChatSettingsResponse(" ", "often", null, "WeChat", " ", "  " + "戳".repeat(80), null, "")
                "saveChatSettings" -> (args[1] as ChatSettingsResponse).also { saved = it }
                else -> emptyList<Any>()
            }
        } as VoiceApiService
        val viewModel = ChatSettingsViewModel(VoiceRepository(api))
        viewModel.load("c1")
        shadowOf(Looper.getMainLooper()).idle()
        with(viewModel.uiState.value) {
            assertNull(voiceId)
            assertEquals(listOf("never", "action", "moderate", "戳".repeat(60), "#FFFFFF"), listOf(voiceFrequency, replyMode, stickerFrequency, pokeReceiveSuffix, chatBackground))
        }
        viewModel.selectVoice("voice_1")
        viewModel.save()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("sometimes", saved?.voiceFrequency)
        viewModel.edit { copy(voiceFrequency = "off", pokeSendSuffix = " 好 ") }
        viewModel.save()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("never", "好"), listOf(saved?.voiceFrequency, saved?.pokeSendSuffix))
    }

    @Test
    fun callControlErrorsNeedBothTheStatusAndTheBodyCode() {
        fun body(code: Int) = """{"code":$code,"msg":"x","reply_text":"在呢"}"""
        assertTrue(isVoiceCallInterruptOnlyError(409, body(40901)))
        assertFalse(isVoiceCallInterruptOnlyError(409, body(40902)))
        assertTrue(isVoiceCallIdleNotReadyError(409, body(40902)))
        assertFalse(isVoiceCallNoSpeechError(400, body(42201)))
        assertTrue(isVoiceCallNoSpeechError(422, body(42201)))
        assertFalse(isVoiceCallTtsUnavailableError(503, "语音合成暂不可用"))
        val error = HttpException(Response.error<Any>(503, body(50301).toResponseBody())).toVoiceCallControlIfNeeded()
        assertEquals("在呢", (error as VoiceCallTtsUnavailableException).replyText)
    }
}
