// Stand-in for the account part of the backend: startup strategy, SMS codes, phone log-in, session and real-name auth.
package com.meldabex.moodly.stubs

import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

object AccountStub : StubModule {
    override fun register(server: StubServer) {
        // Every switch at the app's default but the phone entry on, so each app start resets the flags.
        server.strategy += mapOf(
            "android_phone_login_entry_enabled" to true,
            "android_wechat_login_entry_enabled" to false,
            "android_voice_feature_enabled" to true,
            "android_voice_call_entry_enabled" to true,
            "android_candy_entry_enabled" to true,
            "android_candy_recharge_enabled" to true,
            "android_phone_inspect_enabled" to false,
            "android_wechat_mp_chat_enabled" to false,
            "android_membership_agreement_default_checked" to false,
            "android_post_create_membership_paywall_enabled" to true,
            "force_real_name_auth" to mapOf("enabled" to false),
        )
        val codes = ConcurrentHashMap<String, Pair<String, Long>>() // phone -> code, expiry (epoch ms)

        server.route("GET", "/api/app/startup-strategy") { server.ok(HashMap(server.strategy)) }

        server.route("POST", "/api/auth/sms/send") { call ->
            val phone = call.json()["phone"]?.asString.orEmpty()
            if (!phone.matches(Regex("\\d{11}"))) throw StubError(400, "请输入正确的11位手机号")
            val code = "%06d".format(Random.nextInt(1_000_000))
            codes[phone] = code to System.currentTimeMillis() + 5 * 60_000
            // The code only goes into server.smsLog, where the test helper signIn reads it back;
            // unlike a real SMS service, no text message is sent.
            server.smsLog += "$phone $code"
            server.ok()
        }

        server.route("POST", "/api/auth/login/phone") { call ->
            val body = call.json()
            val phone = body["phone"]?.asString.orEmpty()
            val (code, expiresAt) = codes[phone] ?: throw StubError(400, "请先获取验证码")
            if (System.currentTimeMillis() > expiresAt) throw StubError(400, "验证码已过期，请重新获取")
            if (body["code"]?.asString != code) throw StubError(400, "验证码错误")
            codes.remove(phone)
            val user = server.users.values.firstOrNull { it.phone == phone }
                ?: StubUser(id = server.newId("u"), phone = phone, nickname = "用户" + phone.takeLast(4))
                    .also { server.users[it.id] = it }
            val token = server.newId("t")
            server.tokens[token] = user.id
            server.ok(mapOf("token" to token, "user" to user.toJson()))
        }

        server.route("GET", "/api/user/me") { call -> server.ok(call.requireUser().toJson()) }

        server.route("POST", "/api/auth/logout") { call ->
            call.requireUser()
            server.tokens.remove(call.headers["authorization"].orEmpty().removePrefix("Bearer "))
            server.ok()
        }

        server.route("POST", "/api/user/real-name") { call ->
            val user = call.requireUser()
            val body = call.json()
            val name = body["name"]?.asString.orEmpty().trim()
            val id = body["id_number"]?.asString.orEmpty().trim().uppercase()
            if (name.isBlank()) throw StubError(400, "请输入真实姓名")
            if (!id.matches(Regex("\\d{17}[\\dX]")) || idCheckChar(id) != id[17]) {
                throw StubError(400, "身份证号码不正确，请核对后重新输入")
            }
            user.realName = name
            user.idNumber = id
            server.ok(user.toJson())
        }
    }

    /** ISO 7064 MOD 11-2 check character of the first 17 digits. */
    private fun idCheckChar(id: String): Char {
        val weights = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
        return "10X98765432"[(0 until 17).sumOf { (id[it] - '0') * weights[it] } % 11]
    }
}
