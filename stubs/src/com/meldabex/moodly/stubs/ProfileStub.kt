// Stand-in for the profile part of the backend: nickname, avatar, reports, WeChat binding, the official account, role binding codes and phone binding.
package com.meldabex.moodly.stubs

import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

object ProfileStub : StubModule {
    override fun register(server: StubServer) {
        // "userId:phone" -> the code sent to bind that phone; code -> (userId, roleId) for the official account.
        val phoneCodes = ConcurrentHashMap<String, String>()
        val roleCodes = ConcurrentHashMap<String, Pair<String, String>>()

        server.route("POST", "/api/user/nickname") { call ->
            val user = call.requireUser()
            val nickname = call.json()["nickname"]?.asString?.trim().orEmpty()
            if (nickname.isEmpty()) throw StubError(400, "昵称不能为空")
            user.nickname = nickname
            server.ok(user.toJson())
        }

        server.route("POST", "/api/user/avatar") { call ->
            val user = call.requireUser()
            user.avatarUrl = call.json()["avatar_url"]?.asString ?: throw StubError(400, "头像地址不能为空")
            server.ok(user.toJson())
        }

        // A report is kept as a JSON file, its screenshots as image files.
        server.route("POST", "/api/feedback") { call ->
            val user = call.requireUser()
            val parts = call.parts()
            val content = parts.firstOrNull { it.name == "content" }?.let { String(it.bytes, Charsets.UTF_8).trim() }.orEmpty()
            if (content.isEmpty()) throw StubError(400, "请填写反馈内容")
            val screenshots = parts.filter { it.name == "screenshots" }.map { server.storeFile(it.bytes, it.contentType ?: "image/jpeg") }
            val report = mapOf("user_id" to user.id, "content" to content, "screenshots" to screenshots)
            server.storeFile(server.gson.toJson(report).toByteArray(), "application/json")
            server.ok()
        }

        server.route("GET", "/api/wechat/binding") { call -> server.ok(mapOf("bound" to call.requireUser().weChatBound)) }

        server.route("POST", "/api/wechat/unbind") { call ->
            val user = call.requireUser()
            if (!user.weChatBound) throw StubError(400, "尚未绑定微信")
            user.weChatBound = false
            server.ok(mapOf("bound" to false))
        }

        server.route("GET", "/api/wechat/official-account") {
            server.ok(mapOf("uid" to "official_account", "nickname" to "官方小助手", "bio" to "关注后发送绑定码，就能在微信里和角色聊天", "enabled" to true))
        }

        server.route("POST", "/api/wechat/role-binding-code") { call ->
            val user = call.requireUser()
            val roleId = call.json()["role_id"]?.asString.orEmpty()
            if (!user.isVip || (user.vipExpireAt ?: 0L) <= System.currentTimeMillis()) throw StubError(403, "开通会员后才能在微信里聊天")
            if (server.roles[roleId] == null) throw StubError(404, "角色不存在")
            val code = "%06d".format(Random.nextInt(1_000_000))
            // The official account's bio tells users to send this code there to chat with the role
            // in WeChat, but this stub only keeps the code in roleCodes. No route reads roleCodes,
            // and it is local to register, so a code never binds anything here.
            roleCodes[code] = user.id to roleId
            server.ok(mapOf("code" to code))
        }

        server.route("POST", "/api/user/phone/send-code") { call ->
            val user = call.requireUser()
            val phone = call.json()["phone"]?.asString.orEmpty()
            checkBindablePhone(server, user, phone)
            val code = "%06d".format(Random.nextInt(1_000_000))
            phoneCodes["${user.id}:$phone"] = code
            server.smsLog += "$phone $code"
            server.ok()
        }

        server.route("POST", "/api/user/phone/bind") { call ->
            val user = call.requireUser()
            val body = call.json()
            val phone = body["phone"]?.asString.orEmpty()
            checkBindablePhone(server, user, phone)
            if (phoneCodes["${user.id}:$phone"] != body["code"]?.asString) throw StubError(400, "验证码错误")
            phoneCodes.remove("${user.id}:$phone")
            // StubUser.phone is read-only: the account is replaced by a copy carrying the phone.
            val bound = user.copy(phone = phone)
            server.users[user.id] = bound
            server.ok(bound.toJson())
        }
    }

    private fun checkBindablePhone(server: StubServer, user: StubUser, phone: String) {
        if (!phone.matches(Regex("\\d{11}"))) throw StubError(400, "请输入11位手机号")
        if (!user.phone.isNullOrBlank()) throw StubError(400, "当前账号已绑定手机号")
        if (server.users.values.any { it.phone == phone }) throw StubError(400, "该手机号已被其他账号绑定")
    }
}
