/*
 * UI tests of a single chat against the stub server. Each test seeds the signed-in user and one
 * chat, opens it from Home, and then drives its controls. They check the screen, the clipboard,
 * toasts, the user's candy and the server's stored messages and files. The helpers advance
 * Robolectric's main looper while they wait, so that timers and retries scheduled by the app get
 * to run.
 */
package com.meldabex.moodly.chat

import android.content.ClipboardManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.meldabex.moodly.StubServerRule
import com.meldabex.moodly.appComposeRule
import com.meldabex.moodly.pickImages
import com.meldabex.moodly.showsText
import com.meldabex.moodly.signIn
import com.meldabex.moodly.stubs.StubChat
import com.meldabex.moodly.stubs.StubUser
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The chat with 林夏, opened from Home, driven through its controls against the stub server. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val stub = StubServerRule()
    private val compose = appComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    /**
     * The same instance is stored in the server's user map, so the server's candy changes can be
     * read straight from user.candy.
     */
    private val user = StubUser("u1", "13800138000", "小明")

    /** A chat id of this test only: the app keeps drafts and first screens per chat id for the whole run. */
    private val chatId = "c${System.nanoTime()}"

    /** Waits for [text] (or [condition]), letting the main looper's delayed work (retries, timers) run meanwhile. */
    private fun await(text: String, substring: Boolean = false) = until { compose.showsText(text, substring) }

    /**
     * Each poll first advances the paused main looper by 200 ms, so that delayed work due within
     * that time runs, and then checks the condition. The wait gives up after 30 seconds.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        condition()
    }

    /**
     * Waits for the text first, then clicks through the semantics action rather than a touch, so
     * the node only has to exist and be clickable.
     */
    private fun tap(text: String, substring: Boolean = false) {
        await(text, substring)
        compose.onNodeWithText(text, substring).performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun longPress(text: String) = compose.onNodeWithText(text).performTouchInput { longClick() }

    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        tap("发送")
    }

    /**
     * Resets candy to 0 and replaces any earlier chat under this id. The chat is seeded with one
     * assistant message, m0. setup runs after that message is added, so anything it adds comes
     * after m0.
     */
    private fun openChat(setup: StubChat.() -> Unit = {}) {
        user.candy = 0
        stub.server.users[user.id] = user
        stub.server.chats[chatId] = StubChat(chatId, user.id, "role_linxia").apply {
            messages += mutableMapOf<String, Any?>("id" to "m0", "role" to "assistant", "content" to "在吗", "created_at" to 1L)
            setup()
        }
        compose.signIn(stub.server)
        // Home lists the chat under the role's name, and 设置 only shows once the chat screen is
        // open.
        tap("林夏")
        await("设置")
    }

    @Test
    fun textsRepliesCopyQuoteDeleteRegenerateAndARestoredDraft() {
        openChat()
        send("你好")
        await("我听到你说「你好」啦")
        longPress("我听到你说「你好」啦")
        tap("复制")
        // Reads back what 复制 put on the system clipboard.
        val clip = compose.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip
        assertEquals("我听到你说「你好」啦", clip!!.getItemAt(0).text.toString())
        longPress("我听到你说「你好」啦")
        tap("引用")
        await("引用 林夏：我听到你说「你好」啦")
        send("第二句")
        await("我听到你说「第二句」啦")
        // The quote is expected to appear in the sent turn, wrapped in 「」 and prefixed with the
        // role name.
        assert(compose.showsText("「林夏：我听到你说「你好」啦」"))
        longPress("我听到你说「第二句」啦")
        tap("重新生成")
        await("我听到你说「第二句」啦（换个说法 1）")
        await("—— 以下为重新生成的回复 ——")
        // Deleting works only on this device: after the chat is reopened the message is gone from
        // the screen, but the server still holds it.
        longPress("第二句")
        tap("删除")
        tap("返回")
        tap("林夏")
        await("我听到你说「你好」啦")
        assertFalse(compose.showsText("第二句"))
        assert(stub.server.chats[chatId]!!.messages.any { it["content"] == "第二句" })
        // The stub answers this text with an error. The draft is expected to stay in the input
        // field so that it can be sent again.
        send("出错了")
        await("服务繁忙，请稍后再试")
        compose.onNode(hasSetTextAction() and hasText("出错了")).assertExists()
    }

    @Test
    fun transferClaimedOnceAndPaidImageNeedsEnoughCandy() {
        openChat()
        send("转账给你")
        tap("转账 10 糖果 点击领取")
        await("转账 10 糖果 已领取")
        // Claiming the transfer added 10 candy to the starting 0.
        assertEquals(10, user.candy)
        // Tapping an already claimed transfer only shows a toast, and the balance stays at 10.
        tap("转账 10 糖果 已领取")
        until { ShadowToast.getTextOfLatestToast() == "转账已领取" }
        // Sets the balance back to 0, so the paid image can only be opened through the recharge
        // route.
        stub.server.changeCandy(user, -10, "test", "清空")
        send("发张图片")
        tap("付费图片", substring = true)
        tap("使用糖果查看")
        tap("去充值")
        await("糖果余额 0")
        tap("返回")
        // With 8 candy the image opens and 3 are left, so the view cost 5.
        stub.server.changeCandy(user, 8, "test", "充值")
        tap("付费图片", substring = true)
        tap("使用糖果查看")
        await("[图片]")
        assertEquals(3, user.candy)
    }

    @Test
    fun innerOSGeneratedUnlockedAndCollapsed() {
        openChat()
        // Set after openChat, which resets candy to 0, so the unlock costs 3 of these 5 and leaves
        // 2.
        user.candy = 5
        send("说说心声")
        tap("听听TA的心声")
        tap("解锁心声（3 糖果）")
        await("TA的心声：其实听你说「说说心声」的时候，我心里暖暖的。")
        tap("收起心声")
        await("展开心声")
        assertEquals(2, user.candy)
    }

    @Test
    fun replyOfATurnInterruptedByTypingIsDiscardedAndTheNextOneCommitted() {
        openChat()
        val chat = stub.server.chats[chatId]!!
        // Holding the chat keeps the server from answering until both turns are sent.
        synchronized(chat) {
            send("一")
            send("二")
        }
        await("我听到你说「二」啦")
        // Seven more seconds of looper time give any late work for the first turn the chance to
        // show its reply. Neither the screen nor the server may contain that reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        assertFalse(compose.showsText("我听到你说「一」啦"))
        assertFalse(chat.messages.any { it["content"] == "我听到你说「一」啦" })
    }

    @Test
    fun stickerAndTheGuidePastTheFreeMessagesForANonVip() {
        openChat()
        // Twenty extra user messages are added server-side so that the next turn falls past the
        // free messages of a non-VIP user.
        repeat(20) { stub.server.chats[chatId]!!.messages += mutableMapOf<String, Any?>("id" to "u$it", "role" to "user", "content" to "旧") }
        tap("表情")
        tap("你好")
        await("[表情] 你好")
        tap("收起")
        // Once past the limit, this turn brings up the membership guide, whose button leads to the
        // monthly plan.
        send("再聊")
        tap("开通会员")
        await("月度会员 ¥30.00")
    }

    @Test
    fun photosSentWithTheRejectedOneSkipped() {
        openChat()
        tap("更多")
        tap("照片")
        // Both images are picked. The stub's content check refuses the one whose bytes are
        // "reject", so one image is skipped with a toast.
        compose.pickImages(compose.activity, Uri.parse("content://picked/a") to "ok".toByteArray(), Uri.parse("content://picked/b") to "reject".toByteArray())
        until { ShadowToast.getTextOfLatestToast() == "1 张图片内容不符合规范，已跳过" }
        await("[图片] [图片内容不符合规范]")
        // Only the accepted image's bytes reach the server's image files.
        assertEquals(listOf("ok"), stub.server.files.values.filter { it.first.startsWith("image") }.map { String(it.second) })
    }

    @Test
    fun scrollingUpLoadsTheOlderPage() {
        // Thirty older user messages, with created_at values 2 to 31, all newer than m0, so the
        // first page shows the newest ones.
        openChat { repeat(30) { messages += mutableMapOf<String, Any?>("id" to "o$it", "role" to "user", "content" to "旧$it", "created_at" to 2L + it) } }
        await("旧29")
        // Scrolls to the top on every poll, because each scroll can load just one older page
        // before 旧0 comes into view.
        until {
            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
            compose.showsText("旧0")
        }
    }
}
