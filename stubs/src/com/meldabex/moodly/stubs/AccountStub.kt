// Stand-in for the account part of the backend: startup strategy, SMS codes, phone log-in, session and real-name auth.
package com.meldabex.moodly.stubs

import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

object AccountStub : StubModule {
    private const val CODE_VALID_MILLIS = 5 * 60 * 1000L
    private val ID_WEIGHTS = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
    private const val ID_CHECK_CHARS = "10X98765432"

    override fun register(server: StubServer) {
        // The phone entry is on; forced real-name auth is sent as off (a test may set
        // "force_real_name_auth" to mapOf("enabled" to true, "title" to ..., "desc" to ..., "button" to ...)).
        server.strategy.putIfAbsent("android_phone_login_entry_enabled", true)
        server.strategy.putIfAbsent("force_real_name_auth", mapOf("enabled" to false))
        // phone -> (code, expiry in epoch ms), per server.
        val codes = ConcurrentHashMap<String, Pair<String, Long>>()

        server.route("GET", "/api/app/startup-strategy") { server.ok(HashMap(server.strategy)) }

        server.route("POST", "/api/auth/sms/send") { call ->
            val phone = call.json().string("phone")
            if (!phone.matches(Regex("\\d{11}"))) throw StubError(400, "请输入正确的11位手机号")
            val code = "%06d".format(Random.nextInt(1_000_000))
            codes[phone] = code to System.currentTimeMillis() + CODE_VALID_MILLIS
            server.smsLog += "$phone $code"
            server.ok(mapOf("expires_in" to CODE_VALID_MILLIS / 1000))
        }

        server.route("POST", "/api/auth/login/phone") { call ->
            val body = call.json()
            val phone = body.string("phone")
            val code = body.string("code")
            val (expected, expiresAt) = codes[phone] ?: throw StubError(400, "请先获取验证码")
            if (System.currentTimeMillis() > expiresAt) {
                codes.remove(phone)
                throw StubError(400, "验证码已过期，请重新获取")
            }
            if (code != expected) throw StubError(400, "验证码错误")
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
            val name = body.string("name").trim()
            val idNumber = body.string("id_number").trim().uppercase()
            if (name.isBlank()) throw StubError(400, "请输入真实姓名")
            if (!isValidIdNumber(idNumber)) throw StubError(400, "身份证号码不正确，请核对后重新输入")
            user.realName = name
            user.idNumber = idNumber
            server.ok(user.toJson())
        }
    }

    /** 18 characters: 17 digits and the ISO 7064 MOD 11-2 check character. */
    private fun isValidIdNumber(id: String): Boolean {
        if (!id.matches(Regex("\\d{17}[\\dX]"))) return false
        val sum = (0 until 17).sumOf { (id[it] - '0') * ID_WEIGHTS[it] }
        return ID_CHECK_CHARS[sum % 11] == id[17]
    }

    private fun JsonObject.string(key: String): String =
        get(key)?.takeIf { !it.isJsonNull }?.asString.orEmpty()
}
