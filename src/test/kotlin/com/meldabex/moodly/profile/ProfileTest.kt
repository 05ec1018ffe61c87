/*
 * Exercises the profile screens end to end against the stub server: the about page, nickname
 * editing, feedback with screenshots, avatar upload, phone binding by SMS code, and the role
 * chat's binding entry for VIP and non-VIP users. Each test signs in through the UI and walks
 * screens by their visible text. It then asserts on what the stub server stored (users, files, SMS
 * log) rather than on the screen alone. The rule chain starts the server, then sets one
 * startup-strategy switch, then launches the app, so the app reads that switch when it starts.
 */
package com.meldabex.moodly.profile

import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.meldabex.moodly.StubServerRule
import com.meldabex.moodly.appComposeRule
import com.meldabex.moodly.clickInTurn
import com.meldabex.moodly.pickImages
import com.meldabex.moodly.config.BrandConfig
import com.meldabex.moodly.signIn
import com.meldabex.moodly.stubs.StubChat
import com.meldabex.moodly.stubs.StubUser
import com.meldabex.moodly.stubs.setVip
import com.meldabex.moodly.waitForText
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private val stub = StubServerRule()
    private val compose = appComposeRule()

    /** The chat's WeChat entry is switched on at app start; the next start (a fresh server) switches it off. */
    private val weChatEntry = object : ExternalResource() {
        override fun before() {
            stub.server.strategy["android_wechat_mp_chat_enabled"] = true
        }
    }

    /**
     * weChatEntry sits between the two rules so the switch is written into the server's strategy
     * before the Compose rule starts the app.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(weChatEntry).around(compose)

    /**
     * single throws when the server holds zero users or more than one. Tests that seed a user give
     * it the sign-in phone, so the login reuses that user instead of adding a second.
     */
    private val user get() = stub.server.users.values.single()

    /** Signs in and opens the profile from Home. */
    private fun openProfile() {
        compose.signIn(stub.server)
        compose.clickInTurn("我的")
    }

    /**
     * onNode fails unless exactly one editable node matches, so each label must be unique on the
     * screen.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    @Test
    fun aboutUsShowsAppNameAndWeChatBindingSaysItCannotBindHere() {
        openProfile()
        compose.clickInTurn("设置", "关于我们")
        compose.waitForText(BrandConfig.appName)
        compose.waitForText("版本 1.0.1")
        compose.clickInTurn("返回", "微信绑定", "绑定微信")
        compose.waitForText("当前环境无法打开微信，暂时不能绑定微信")
    }

    @Test
    fun blankNicknameIsRefusedAndANewOneSaved() {
        openProfile()
        compose.clickInTurn("设置", "个人资料")
        compose.waitForText("保存昵称")
        compose.onNode(hasSetTextAction() and hasText("昵称")).performTextClearance()
        compose.clickInTurn("保存昵称")
        compose.waitForText("昵称不能为空")
        // The stored nickname is unchanged: the account stub names a new phone user "用户" plus the
        // last four digits, so 13800138000 gives 用户8000.
        assertEquals("用户8000", user.nickname)
        type("昵称", "小雨")
        compose.clickInTurn("保存昵称")
        compose.waitForText("昵称已保存")
        assertEquals("小雨", user.nickname)
    }

    @Test
    fun emptyReportIsRefusedAndAWrittenOneSentWithItsKeptScreenshot() {
        openProfile()
        compose.clickInTurn("设置", "问题反馈", "提交反馈")
        compose.waitForText("请先描述你遇到的问题")
        type("请描述你遇到的问题或建议", "聊天页闪退")
        // Each picked image's bytes are its own name, so the stored files can later be told apart
        // by content.
        listOf("kept", "removed").forEach {
            compose.clickInTurn("添加截图")
            compose.pickImages(compose.activity, Uri.parse("content://picked/$it.png") to it.toByteArray())
        }
        compose.waitForText("截图 2")
        // Index 1 is the second 移除 button, which assumes the list keeps pick order; that removes
        // the "removed" screenshot.
        compose.onAllNodesWithText("移除")[1].performSemanticsAction(SemanticsActions.OnClick)
        compose.clickInTurn("提交反馈")
        compose.waitForText("提交成功，感谢你的反馈")
        // Every stored file is decoded as text. The filter keeps only the two screenshot payloads,
        // because another stored file carries the written report, as the next assertion expects.
        val sent = stub.server.files.values.map { String(it.second) }
        assertEquals(listOf("kept"), sent.filter { it in setOf("kept", "removed") })
        assert(sent.any { it.contains("聊天页闪退") })
    }

    @Test
    fun pickedAvatarIsUploadedAndSet() {
        openProfile()
        compose.clickInTurn("更换头像")
        compose.pickImages(compose.activity, Uri.parse("content://picked/face.png") to byteArrayOf(7))
        // The upload finishes asynchronously, so this polls the server for up to 10 s until the
        // user gets an avatar URL.
        compose.waitUntil(10_000) { user.avatarUrl != null }
        // The URL's last path segment is the key of the stored file, whose bytes must be exactly
        // the single picked byte 7.
        assertArrayEquals(byteArrayOf(7), stub.server.files[user.avatarUrl!!.substringAfterLast('/')]!!.second)
    }

    @Test
    fun phoneIsBoundWithTheTextedCode() {
        compose.signIn(stub.server)
        // Waiting for the 我的 tab ensures sign-in has finished before the stored phone is cleared;
        // otherwise login could not find the user by phone.
        compose.waitForText("我的")
        // StubUser is copied with phone null for every stored user, so the profile offers binding.
        stub.server.users.replaceAll { _, it -> it.copy(phone = null) }
        compose.clickInTurn("我的")
        compose.clickInTurn("设置", "个人资料", "绑定手机号")
        compose.waitForText("手机号绑定")
        type("手机号", "13900139000")
        compose.clickInTurn("获取验证码")
        // The SMS log stores entries as "phone code", so this waits until a code for the new
        // number has been sent.
        compose.waitUntil(10_000) { stub.server.smsLog.any { it.startsWith("13900139000") } }
        // The text after the first space is the six-digit code the stub generated.
        type("验证码", stub.server.smsLog.last().substringAfter(' '))
        compose.clickInTurn("确认绑定")
        compose.waitForText("手机号：13900139000")
        assertEquals("13900139000", user.phone)
    }

    @Test
    fun vipGetsACodeForTheRolesWeChatChat() {
        val vip = StubUser(id = "u_vip", phone = "13800138000", nickname = "会员")
        stub.server.users[vip.id] = vip
        // Sets VIP to expire one day (86_400_000 ms) from now, so the entitlement is active during
        // the test.
        stub.server.setVip(vip.id, System.currentTimeMillis() + 86_400_000)
        // The chat is tied to the seeded user and role_linxia, which appears in the list as 林夏.
        stub.server.chats["c_vip"] = StubChat("c_vip", vip.id, "role_linxia")
        compose.signIn(stub.server)
        compose.clickInTurn("林夏", "微信")
        compose.waitForText("绑定微信聊天")
        // substring is needed because the generated code follows the label.
        compose.waitForText("绑定码：", substring = true)
    }

    @Test
    fun nonVipIsOfferedTheMembershipForTheRolesWeChatChat() {
        stub.server.users["u1"] = StubUser(id = "u1", phone = "13800138000", nickname = "小明")
        stub.server.chats["c1"] = StubChat("c1", "u1", "role_linxia")
        compose.signIn(stub.server)
        compose.clickInTurn("林夏", "微信", "开通会员")
        // ¥30.00 is the monthly plan the membership test also expects, which shows the binding
        // entry led to the subscription page.
        compose.waitForText("月度会员 ¥30.00")
    }
}
