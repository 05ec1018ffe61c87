/*
 * Runs the voice features through the app against the stub server: chat settings, the voice call,
 * recording and playing voice messages, unlocking paid voices, and the wallet links that turn into
 * subscription pages. Robolectric shadows replace the device. Audio recording is granted before
 * sign-in, AudioRecord reads silence unless a source is set, and MediaPlayer is given a media
 * length in tests that must play. Each test seeds user u1 with 20 candy and a chat with its own
 * id, may change them in a setup block, and then signs in.
 */
package com.meldabex.moodly.voice

import android.Manifest
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import com.meldabex.moodly.StubServerRule
import com.meldabex.moodly.appComposeRule
import com.meldabex.moodly.clickInTurn
import com.meldabex.moodly.config.AppFeatureFlags
import com.meldabex.moodly.signIn
import com.meldabex.moodly.stubs.StubChat
import com.meldabex.moodly.stubs.StubUser
import com.meldabex.moodly.stubs.VoiceStub
import com.meldabex.moodly.turnCandyEntryOff
import com.meldabex.moodly.waitForText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    private val stub = StubServerRule()
    private val compose = appComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    @After
    fun resetFlags() = AppFeatureFlags.applyStartupStrategy(null)

    /**
     * getValue throws until signIn has stored u1, so this getter is only usable from the setup
     * block on.
     */
    private val user get() = stub.server.users.getValue("u1")
    /** A chat id of this test only: the app keeps first screens per chat id for the whole run. */
    private val chatId = "c${System.nanoTime()}"
    private val chat get() = stub.server.chats.getValue(chatId)

    /**
     * The setup block runs after the user and chat are stored, so it can change them through the
     * user and chat getters, and before sign-in, so the app sees the changes.
     */
    private fun signIn(setup: () -> Unit = {}) {
        stub.server.users["u1"] = StubUser("u1", "13800138000", "小明", candy = 20)
        stub.server.chats[chatId] = StubChat(chatId, "u1", "role_linxia")
        setup()
        // The permission is granted on the shadow application, so tapping a record button does not
        // stop at a permission request.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.signIn(stub.server)
    }

    private fun openChat(setup: () -> Unit = {}) {
        signIn(setup)
        compose.clickInTurn("林夏")
        compose.waitForText("设置")
    }

    /** Taps [start], lets the microphone stand-in record 1.5 s (silence unless a source is set), taps [stop]. */
    private fun record(start: String, stop: String) {
        compose.clickInTurn(start)
        compose.waitForText(stop)
        // A real sleep, because the recording runs in wall-clock time rather than on the shadowed
        // looper.
        Thread.sleep(1500)
        compose.clickInTurn(stop)
    }

    /**
     * A fresh mutable map each call, so the stub server can change the message without one test's
     * edits reaching another.
     */
    private fun lockedVoice() = mutableMapOf<String, Any?>(
        "id" to "v1", "role" to "assistant", "content" to "想你了", "content_type" to "voice",
        "created_at" to 1L, "extra" to mapOf("locked" to true, "cost" to 2)
    )

    @Test
    fun callWithoutAVoiceAsksForOne() {
        openChat()
        compose.clickInTurn("通话")
        compose.waitForText("还没有设置音色")
    }

    @Test
    fun chatSettingsSaveTheVoiceAndKeepThePokeSuffixTo60() {
        openChat()
        compose.clickInTurn("设置", "温柔女声")
        compose.onNode(hasSetTextAction() and hasText("被戳时的后缀")).performTextInput("戳".repeat(80))
        compose.clickInTurn("保存")
        compose.waitForText("已保存")
        assertEquals("voice_1", chat.settings["voice_id"])
        assertEquals("戳".repeat(60), chat.settings["poke_receive_suffix"])
    }

    @Test
    fun callAnswersTextAndSpokenTurnsHearsNoSpeechInSilenceAndLeavesItsSummaryInTheChat() {
        // Setting voice_id before sign-in lets the call start instead of asking for a voice.
        openChat { chat.settings["voice_id"] = "voice_1" }
        compose.clickInTurn("通话", "开始通话")
        compose.waitForText("林夏：喂，是你呀！我是林夏，想聊点什么？")
        listOf("你好", "今天好累").forEach {
            compose.onNode(hasSetTextAction() and hasText("输入想说的话")).performTextInput(it)
            compose.clickInTurn("发送")
            compose.waitForText("林夏：嗯，你说「$it」，我想听你多讲一点。")
        }
        // The source fills every buffer with a square wave, 10 samples at +3000 then 10 at -3000
        // (a period of 20), so the recording is not silent.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                for (i in 0 until size) data[offset + i] = if (i % 20 < 10) 3000 else -3000
                return size
            }
        })
        record("说话", "说完了")
        // The reply quotes the spoken turn by its length in seconds, which varies, so only the
        // fixed tail is matched.
        compose.waitForText("秒的语音）」，我想听你多讲一点。", substring = true)
        ShadowAudioRecord.clearSource()
        record("说话", "说完了")
        // With the source cleared the recording is silence again, and the call answers that it did
        // not hear.
        compose.waitForText("没听清，请再说一次")
        compose.clickInTurn("挂断")
        // Hanging up leaves a summary message in the chat whose duration starts with 00:.
        compose.waitForText("语音通话 00:", substring = true)
    }

    @Test
    fun callWithoutBalanceSendsAVipToTheVoiceCallWalletWhichTurnsToSubscriptionWithoutCandyEntry() {
        openChat {
            chat.settings["voice_id"] = "voice_1"
            // Zero candy plus one day of VIP makes starting the call fail for lack of balance,
            // while still counting the user as a member.
            user.apply { candy = 0; isVip = true; vipExpireAt = System.currentTimeMillis() + 86_400_000 }
        }
        compose.clickInTurn("通话", "开始通话", "去充值")
        compose.waitForText("语音通话剩余 0 分 0 秒")
        // Turning the candy entry off makes the wallet screen switch to the subscription page,
        // which reports the active membership.
        turnCandyEntryOff(compose.activity, stub.server)
        compose.waitForText("会员已开通")
    }

    @Test
    fun myVoiceOpensItsDetailWhoseVoiceCardLeadsToTheWalletTabWhichTurnsToSubscriptionWithoutCandyEntry() {
        signIn { VoiceStub.addUserVoice(stub.server, user, "晨光") }
        compose.clickInTurn("我的", "设置", "我的声音", "晨光", "获取音色卡")
        // ¥12.00 matches the weekly card's 1200 cents in the candy stub's voice-card list.
        compose.waitForText("语音卡·周卡 ¥12.00")
        turnCandyEntryOff(compose.activity, stub.server)
        compose.waitForText("当前未开通会员")
    }

    @Test
    fun recordedVoiceMessageIsSentAndPlays() {
        // Gives every data source a 60 s length so playback can start under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        openChat()
        compose.clickInTurn("语音")
        record("点击录音", "发送语音")
        compose.clickInTurn("播放语音", substring = true)
        compose.waitForText("停止播放", substring = true)
    }

    @Test
    fun lockedVoiceIsChargedOnce() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        openChat { chat.messages += lockedVoice() }
        // Unlocks and plays, stops, then plays again; the replay must not be charged a second
        // time.
        compose.clickInTurn("解锁语音", "停止播放", "播放语音", substring = true)
        compose.waitForText("停止播放", substring = true)
        // Exactly one debit equal to the locked message's cost of 2.
        assertEquals(listOf(-2), user.transactions.map { it["amount"] })
    }

    @Test
    fun voiceThatFailsToPlayIsRefunded() {
        // Unlike the two tests above, this one sets no media info, and the screen is expected to
        // report that playback failed.
        openChat { chat.messages += lockedVoice() }
        compose.clickInTurn("解锁语音")
        compose.waitForText("播放失败")
        // The refund comes after the failure is shown, so this polls until the second transaction
        // is recorded.
        compose.waitUntil { user.transactions.size == 2 }
        // The debit of 2 is followed by a credit of 2 for the same amount.
        assertEquals(listOf(-2, 2), user.transactions.map { it["amount"] })
    }
}
