/*
 * UI tests of Home and the screens reached from it: the chat list, push targets, role detail and
 * custom roles, moments with their notifications, and youth mode. They run against the stub
 * server, whose users, chats and roles a test seeds or checks directly. The push tests use
 * PushNavigationStore as a global hand-off, so whatever is offered stays there until the app
 * consumes it.
 */
package com.meldabex.moodly.home

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.meldabex.moodly.StubServerRule
import com.meldabex.moodly.appComposeRule
import com.meldabex.moodly.clickInTurn
import com.meldabex.moodly.integration.push.PushNavigationStore
import com.meldabex.moodly.integration.push.PushNavigationStore.PushTarget
import com.meldabex.moodly.showsText
import com.meldabex.moodly.signIn
import com.meldabex.moodly.stubs.StubChat
import com.meldabex.moodly.stubs.StubUser
import com.meldabex.moodly.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val stub = StubServerRule()
    private val compose = appComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    /** Lets the network answers and the navigation that follows them land. */
    private fun settle() {
        // Real time passes for the work done off the main thread, and then the compose clock is
        // advanced for the animations and navigation that follow.
        Thread.sleep(1500)
        compose.mainClock.advanceTimeBy(1000)
    }

    /**
     * Appends to the editable field whose text contains the given label.
     */
    private fun type(field: String, text: String) = compose.onNode(hasSetTextAction() and hasText(field)).performTextInput(text)

    /** The user who signs in, with chats with 林夏 and 苏沐. */
    private fun seedChats() {
        stub.server.users["u1"] = StubUser("u1", "13800138000", "小明")
        listOf("role_linxia", "role_sumu").forEach { role ->
            stub.server.chats[role] = StubChat(role, "u1", role).apply {
                messages += mutableMapOf<String, Any?>("id" to "m$role", "role" to "user", "content" to "在吗", "created_at" to 1L)
            }
        }
    }

    @Test
    fun homeListsTheChatsAndOpensOne() {
        seedChats()
        compose.signIn(stub.server)
        compose.waitForText("苏沐")
        compose.clickInTurn("林夏")
        compose.waitForText("设置")
    }

    @Test
    fun pushChatTargetOpensOnceHomeShowsAndUnknownTypeIsDropped() {
        seedChats()
        // Offered before sign-in with an unknown type. Once Home shows, the store is empty and
        // Home stays put, so the target was taken and dropped.
        PushNavigationStore.offer(PushTarget("coupon", "role_sumu"))
        compose.signIn(stub.server)
        compose.waitForText("苏沐")
        assertNull(PushNavigationStore.consume())
        assertTrue(compose.showsText("消息"))
        // A chat target offered while Home is not on screen is opened when Home shows again after
        // 返回. The chat's 设置 proves that it opened.
        PushNavigationStore.offer(PushTarget("chat", "role_sumu"))
        compose.clickInTurn("角色", "返回")
        compose.waitForText("设置")
    }

    @Test
    fun roleDetailOpensItsMomentsAndShareThenStartsAChatThatShowsOnHome() {
        compose.signIn(stub.server)
        compose.clickInTurn("角色")
        compose.waitForText("陈默")
        compose.waitForText("苏沐")
        compose.clickInTurn("林夏", "TA的动态")
        compose.waitForText("窗台的茉莉今天开了第一朵。")
        compose.clickInTurn("返回", "分享角色", "分享给好友")
        // Sharing starts a system chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(compose.activity).nextStartedActivity.action)
        compose.clickInTurn("返回", "开始聊天")
        compose.waitForText("设置")
        // Three backs lead out of the chat, the role detail and the role list to Home, where the
        // new chat shows the role's greeting.
        compose.clickInTurn("返回", "返回", "返回")
        compose.waitForText("你好，我是林夏。")
    }

    @Test
    fun customRoleRefusesBlankNameLeadsThroughSubscriptionToItsChatAndIsEdited() {
        compose.signIn(stub.server)
        compose.clickInTurn("角色", "创建角色", "创建")
        compose.waitForText("请输入角色名称")
        type("角色名称", "小雨")
        type("角色设定", "爱笑的女孩")
        compose.clickInTurn("创建")
        // Creating a role first leads to the subscription screen. Backing out of it goes on to the
        // new role's chat.
        compose.waitForText("立即开通")
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForText("你好，我是小雨。")
        compose.clickInTurn("返回")
        compose.waitForText("创建角色")
        compose.clickInTurn("小雨", "编辑角色")
        val nameField = hasSetTextAction() and hasText("小雨")
        // Waits for the edit screen to fill the name field with the current name before replacing
        // it.
        compose.waitUntil(10_000) { compose.onAllNodes(nameField).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(nameField).performTextReplacement("小晴")
        compose.clickInTurn("保存")
        compose.waitForText("TA的动态")
        // The edit has to reach the server's role, not just the screen.
        assertTrue(stub.server.roles.values.any { it.name == "小晴" })
    }

    @Test
    fun postedMomentGetsACharactersAnswerNotificationThatOpensIt() {
        compose.signIn(stub.server)
        compose.clickInTurn("动态")
        settle()
        compose.clickInTurn("发动态")
        settle()
        type("此刻的想法", "今天好开心")
        compose.clickInTurn("发布", "通知")
        compose.clickInTurn("陈默 评论了你的动态")
        // The notification opens the moment with the character's reply, which quotes the posted
        // text.
        compose.waitForText("陈默：看到你写的「今天好开心」，陈默一直在这儿陪着你。")
    }

    /** The passcode screen needs the taller screen: its pad and the exit button lie low. */
    @Test
    @Config(qualifiers = "h800dp")
    fun youthModeNeedsAConfirmedPasscodeLocksAfterFiveWrongOnesAndExitsWithTheRightOneReloadingTheChats() {
        seedChats()
        compose.signIn(stub.server)
        compose.clickInTurn("我的", "设置", "青少年模式（未开启）")
        fun toast(text: String) {
            // Lets pending UI work finish before the toast is polled.
            compose.waitForIdle()
            compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == text }
        }
        // Clicks each digit in turn. The passcode screen takes four digits per entry, as the calls
        // below use.
        fun keys(digits: String) = compose.clickInTurn(*digits.map(Char::toString).toTypedArray())
        // The four-digit confirmation differs from the first four, so setup is refused.
        keys("12341235")
        toast("两次输入的密码不一致，请重新设置。")
        // Sets 1234 and confirms it.
        keys("12341234")
        compose.clickInTurn("关闭青少年模式")
        keys("0000")
        toast("密码错误，请重试。")
        // Four more wrong entries make five in all, which locks the exit.
        keys("0000".repeat(4))
        toast("密码错误次数过多，请稍后再试。")
        // The lock passes.
        compose.activity.getSharedPreferences("moodly_youth_mode", 0).edit().putLong("locked_until", 0).commit()
        // A new chat is added on the server, and it showing on Home after the exit proves that the
        // chats were reloaded.
        stub.server.chats["role_chenmo"] = StubChat("role_chenmo", "u1", "role_chenmo")
        keys("1234")
        compose.waitForText("青少年模式（未开启）")
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForText("陈默")
    }
}
