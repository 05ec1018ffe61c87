// Stand-in for the profile part of the backend: nickname, avatar, reports, WeChat binding, the
// official account, role binding codes and phone binding.
package com.meldabex.moodly.stubs

import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random

object ProfileStub : StubModule {
    private const val PHONE_CODE_TTL_MS = 5 * 60 * 1000L

    private class State {
        val feedbacks = CopyOnWriteArrayList<Map<String, Any?>>()
        /** "userId:phone" → (code, expires at). */
        val phoneCodes = ConcurrentHashMap<String, Pair<String, Long>>()
        /** code → (userId, roleId). */
        val roleBindingCodes = ConcurrentHashMap<String, Pair<String, String>>()
    }

    private val states: MutableMap<StubServer, State> = Collections.synchronizedMap(WeakHashMap())

    /** The reports submitted to [server], oldest first. */
    fun feedbacks(server: StubServer): List<Map<String, Any?>> = states[server]?.feedbacks.orEmpty()

    /** The role binding codes [server] issued: code → (userId, roleId). */
    fun roleBindingCodes(server: StubServer): Map<String, Pair<String, String>> =
        states[server]?.roleBindingCodes.orEmpty()

    override fun register(server: StubServer) {
        val state = State()
        states[server] = state

        server.route("POST", "/api/user/nickname") { call ->
            val user = call.requireUser()
            val nickname = call.json()["nickname"]?.asString?.trim().orEmpty()
            if (nickname.isEmpty()) throw StubError(400, "昵称不能为空")
            user.nickname = nickname
            server.ok(user.toJson())
        }

        server.route("POST", "/api/user/avatar") { call ->
            val user = call.requireUser()
            val url = call.json()["avatar_url"]?.asString?.trim().orEmpty()
            if (url.isEmpty()) throw StubError(400, "头像地址不能为空")
            user.avatarUrl = url
            server.ok(user.toJson())
        }

        server.route("POST", "/api/feedback") { call ->
            val user = call.requireUser()
            val parts = call.parts()
            val content = parts.firstOrNull { it.name == "content" }?.let { String(it.bytes, Charsets.UTF_8) }?.trim().orEmpty()
            if (content.isEmpty()) throw StubError(400, "请填写反馈内容")
            val screenshots = parts.filter { it.name == "screenshots" && it.bytes.isNotEmpty() }
                .map { server.storeFile(it.bytes, it.contentType ?: "image/jpeg") }
            val feedback = mapOf(
                "id" to server.newId("fb"), "user_id" to user.id, "content" to content,
                "screenshots" to screenshots, "created_at" to System.currentTimeMillis()
            )
            state.feedbacks += feedback
            server.ok(feedback)
        }

        server.route("GET", "/api/wechat/binding") { call ->
            server.ok(mapOf("bound" to call.requireUser().weChatBound))
        }

        server.route("POST", "/api/wechat/unbind") { call ->
            val user = call.requireUser()
            if (!user.weChatBound) throw StubError(400, "尚未绑定微信")
            user.weChatBound = false
            server.ok(mapOf("bound" to false))
        }

        server.route("GET", "/api/wechat/official-account") { _ ->
            server.ok(
                mapOf(
                    "uid" to "official_account", "nickname" to "官方小助手", "avatar_url" to "",
                    "bio" to "关注后发送绑定码，就能在微信里和角色聊天", "is_official" to true, "enabled" to true
                )
            )
        }

        server.route("POST", "/api/wechat/role-binding-code") { call ->
            val user = call.requireUser()
            val roleId = call.json()["role_id"]?.asString.orEmpty()
            if (!user.isVip || (user.vipExpireAt ?: 0L) <= System.currentTimeMillis()) {
                throw StubError(403, "开通会员后才能在微信里聊天")
            }
            if (server.roles[roleId] == null) throw StubError(404, "角色不存在")
            val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
            val code = (1..6).map { alphabet[Random.nextInt(alphabet.length)] }.joinToString("")
            state.roleBindingCodes[code] = user.id to roleId
            server.ok(mapOf("code" to code))
        }

        server.route("POST", "/api/user/phone/send-code") { call ->
            val user = call.requireUser()
            val phone = call.json()["phone"]?.asString.orEmpty()
            checkBindablePhone(server, user, phone)
            val code = Random.nextInt(0, 1_000_000).toString().padStart(6, '0')
            state.phoneCodes["${user.id}:$phone"] = code to System.currentTimeMillis() + PHONE_CODE_TTL_MS
            server.smsLog += "$phone $code"
            server.ok()
        }

        server.route("POST", "/api/user/phone/bind") { call ->
            val user = call.requireUser()
            val body = call.json()
            val phone = body["phone"]?.asString.orEmpty()
            val code = body["code"]?.asString.orEmpty()
            checkBindablePhone(server, user, phone)
            val sent = state.phoneCodes["${user.id}:$phone"]
            if (sent == null || sent.first != code || sent.second < System.currentTimeMillis()) {
                throw StubError(400, "验证码错误或已过期")
            }
            state.phoneCodes.remove("${user.id}:$phone")
            // StubUser.phone is read-only: the account is replaced by a copy carrying the phone.
            val bound = user.copy(phone = phone)
            server.users[user.id] = bound
            server.ok(bound.toJson())
        }
    }

    private fun checkBindablePhone(server: StubServer, user: StubUser, phone: String) {
        if (phone.length != 11 || !phone.all { it.isDigit() }) throw StubError(400, "请输入11位手机号")
        if (!user.phone.isNullOrBlank()) throw StubError(400, "当前账号已绑定手机号")
        if (server.users.values.any { it.phone == phone }) throw StubError(400, "该手机号已被其他账号绑定")
    }
}
