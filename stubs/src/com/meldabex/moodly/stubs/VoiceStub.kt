// Stand-in for the backend's voice part: voice messages, paid playback, the voice call (with speech recognition and synthesis stand-ins), chat settings and voices.
package com.meldabex.moodly.stubs

import com.google.gson.JsonObject
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.sin
import kotlin.math.sqrt

object VoiceStub : StubModule {
    private const val CANDY_PER_MINUTE = 10
    private val userVoices = ConcurrentHashMap<String, MutableList<Map<String, Any?>>>()

    private class CallSession(val id: String, val user: StubUser, val chat: StubChat, val voiceId: String, val allowanceSeconds: Int) {
        val startedAt = System.currentTimeMillis()
        var lastWasIdle = false
        var result: Map<String, Any?>? = null
    }

    private class Turn(val session: CallSession, val userText: String?, val reply: String)

    /** Adds a voice of the user's own (cloning is not part of the stand-in). */
    fun addUserVoice(server: StubServer, user: StubUser, name: String, status: String = "ready") {
        userVoices.getOrPut(user.id) { CopyOnWriteArrayList() } += voice(server, server.newId("myvoice"), name, "cloned", status)
    }

    private fun voice(server: StubServer, id: String, name: String, source: String, status: String = "ready"): Map<String, Any?> {
        val text = "你好，我是$name。"
        return mapOf(
            "id" to id, "name" to name, "source" to source, "status" to status, "preview_text" to text,
            "sample_text" to text, "preview_url" to server.storeFile(toneWav(text), "audio/wav")
        )
    }

    override fun register(server: StubServer) {
        val sessions = ConcurrentHashMap<String, CallSession>()
        val systemVoices = listOf("voice_1" to "温柔女声", "voice_2" to "元气少年", "voice_3" to "沉稳男声")
            .map { (id, name) -> voice(server, id, name, "system") }

        fun voicesOf(user: StubUser) = systemVoices + userVoices[user.id].orEmpty()
        fun voiceOf(user: StubUser, id: String?) = voicesOf(user).firstOrNull { it["id"] == id }
        fun userChat(call: StubCall, user: StubUser): StubChat =
            server.chats[call.param("chatId")]?.takeIf { it.userId == user.id } ?: throw StubError(404, "聊天不存在")
        fun voiceMessage(call: StubCall, user: StubUser): MutableMap<String, Any?> =
            userChat(call, user).messages.firstOrNull { it["id"] == call.param("messageId") && it["content_type"] == "voice" }
                ?: throw StubError(404, "语音消息不存在")

        server.route("POST", "/api/chat/audio") { call ->
            call.requireUser()
            val part = call.parts().firstOrNull { it.name == "file" && it.bytes.isNotEmpty() } ?: throw StubError(400, "没有收到语音文件")
            val url = server.storeFile(part.bytes, part.contentType ?: "audio/wav")
            server.ok(mapOf("url" to url, "media_id" to url.substringAfterLast('/')))
        }

        // A locked voice (extra "locked", "cost") is charged once; its audio is made from its text.
        server.route("POST", "/api/chats/{chatId}/messages/{messageId}/voice/charge") { call ->
            val user = call.requireUser()
            val message = voiceMessage(call, user)
            synchronized(message) {
                var extra = extraOf(message)
                if (extra["locked"] == true) {
                    if (!server.changeCandy(user, -costOf(extra), "voice_playback", "收听语音")) throw StubError(402, "糖果不足")
                    extra = extra + mapOf("locked" to false, "playback_id" to server.newId("vp"))
                }
                val text = message["content"].toString()
                message["media_url"] = message["media_url"] ?: server.storeFile(toneWav(text), "audio/wav")
                message["extra"] = extra
                server.ok(
                    mapOf(
                        "media_url" to message["media_url"], "mime_type" to "audio/wav", "audio_duration_seconds" to toneSeconds(text),
                        "playback_id" to extra["playback_id"], "balance" to user.candy
                    )
                )
            }
        }

        server.route("POST", "/api/chats/{chatId}/messages/{messageId}/voice/refund") { call ->
            val user = call.requireUser()
            val message = voiceMessage(call, user)
            synchronized(message) {
                val extra = extraOf(message)
                if (extra["playback_id"] == null || call.json().str("playback_id") != extra["playback_id"]) throw StubError(400, "没有可退还的播放")
                server.changeCandy(user, costOf(extra), "voice_playback_refund", "语音播放失败退款")
                message["extra"] = extra - "playback_id" + ("locked" to true)
                message["media_url"] = null
                server.ok()
            }
        }

        server.route("POST", "/api/chats/{chatId}/voice-call/session") { call ->
            val user = call.requireUser()
            val chat = userChat(call, user)
            val voiceId = chat.settings["voice_id"] as? String ?: throw StubError(400, "请先在聊天设置里选择音色")
            val allowance = user.voiceCallSeconds + user.candy * 60 / CANDY_PER_MINUTE
            if (allowance <= 0) throw StubError(402, "余额不足，请先充值")
            val session = CallSession(server.newId("vcs"), user, chat, voiceId, allowance)
            sessions[session.id] = session
            val greeting = "喂，是你呀！我是${server.roles[chat.roleId]?.name ?: "我"}，想聊点什么？"
            server.ok(mapOf("session_id" to session.id, "greeting" to greeting))
        }

        fun openSession(call: StubCall): CallSession {
            val user = call.requireUser()
            val session = sessions[call.param("sessionId")]?.takeIf { it.user.id == user.id && it.result == null }
                ?: throw StubError(404, "通话不存在或已结束")
            if (System.currentTimeMillis() - session.startedAt > session.allowanceSeconds * 1000L) throw StubError(402, "余额不足，通话已结束")
            return session
        }

        fun userTurn(call: StubCall): Turn {
            val session = openSession(call)
            val body = call.json()
            if (body.str("interrupted_assistant_message_id") != null && body.str("barge_in_strong_short") == "true") {
                throw StubError(409, "已打断", 40901)
            }
            val text = body.str("text")?.trim().orEmpty()
            // An audio-only turn is never turned into words here. The stub hears only the clip's
            // length, for example "（2.5 秒的语音）" for 2.5 s of sound, and sends that back as the
            // recognized text, whereas speech recognition would return what was said.
            val heard = text.ifEmpty {
                val seconds = speechSeconds(body.str("audio_b64")) ?: throw StubError(422, "没听清，请再说一次", 42201)
                "（%.1f 秒的语音）".format(seconds)
            }
            session.lastWasIdle = false
            return Turn(session, heard.takeIf { text.isEmpty() }, "嗯，你说「${heard.take(30)}」，我想听你多讲一点。")
        }

        // The character speaks up while the user is silent, once per silence.
        fun idleTurn(call: StubCall): Turn {
            val session = openSession(call)
            if (session.lastWasIdle) throw StubError(409, "还不能主动说话", 40902)
            session.lastWasIdle = true
            return Turn(session, null, "你还在吗？想聊点什么都可以哦。")
        }

        fun speakable(session: CallSession) = voiceOf(session.user, session.voiceId)?.get("status") == "ready"

        // The synthesis stand-in streams a tone as long as the reply, with its texts in Base64 headers.
        fun streamReply(turn: Turn): StubReply {
            if (!speakable(turn.session)) {
                return StubReply.Json(mapOf("code" to 50301, "msg" to "语音合成暂不可用", "reply_text" to turn.reply), 503)
            }
            val headers = mapOf(
                "X-Voice-Call-Tts-Text-B64" to base64(turn.reply), "X-Voice-Call-Tts-Transport" to "wav",
                "X-Voice-Call-Assistant-Message-Id" to server.newId("vcm")
            ) + listOfNotNull(turn.userText?.let { "X-Voice-Call-Asr-Text-B64" to base64(it) })
            return StubReply.Bytes(toneWav(turn.reply), "audio/wav", headers)
        }

        server.route("POST", "/api/voice-call/{sessionId}/turn/stream") { call -> streamReply(userTurn(call)) }
        server.route("POST", "/api/voice-call/{sessionId}/idle-turn/stream") { call -> streamReply(idleTurn(call)) }

        server.route("POST", "/api/voice-call/{sessionId}/barge-in/verify") { call ->
            openSession(call)
            server.ok(mapOf("verified" to ((speechSeconds(call.json().str("audio_b64")) ?: 0.0) >= 0.3)))
        }

        // The call's seconds come from the call seconds balance first, then from candy; the chat gets a summary.
        server.route("POST", "/api/voice-call/{sessionId}/end") { call ->
            val user = call.requireUser()
            val session = sessions[call.param("sessionId")]?.takeIf { it.user.id == user.id } ?: throw StubError(404, "通话不存在")
            synchronized(session) {
                session.result?.let { return@route server.ok(it) }
                val duration = ceil((System.currentTimeMillis() - session.startedAt) / 1000.0).toInt().coerceAtLeast(1)
                val fromSeconds = minOf(user.voiceCallSeconds, duration)
                user.voiceCallSeconds -= fromSeconds
                val candy = minOf(ceil((duration - fromSeconds) * CANDY_PER_MINUTE / 60.0).toInt(), user.candy)
                if (candy > 0) server.changeCandy(user, -candy, "voice_call", "语音通话")
                val result = mapOf(
                    "duration_seconds" to duration, "charged_seconds" to duration, "candy_charged" to candy,
                    "balance_seconds" to user.voiceCallSeconds, "payment_source" to if (candy > 0) "candy" else "voice_call_seconds",
                    "event_id" to server.newId("vce")
                )
                session.result = result
                session.chat.messages += mutableMapOf(
                    "id" to server.newId("m"), "role" to "system", "content_type" to "voice_call_summary",
                    "content" to "语音通话 %02d:%02d".format(duration / 60, duration % 60),
                    "media_url" to null, "created_at" to System.currentTimeMillis(), "extra" to result
                )
                server.ok(result)
            }
        }

        // A chat's settings (voice_id, reply_mode, ...) are kept as sent; blank ones are dropped.
        server.route("GET", "/api/chats/{chatId}/settings") { call -> server.ok(userChat(call, call.requireUser()).settings) }
        server.route("PUT", "/api/chats/{chatId}/settings") { call ->
            val user = call.requireUser()
            val chat = userChat(call, user)
            val body = call.json()
            body.str("voice_id")?.let { if (voiceOf(user, it) == null) throw StubError(400, "音色不存在") }
            chat.settings.clear()
            body.keySet().forEach { key -> body.str(key)?.takeIf { it.isNotBlank() }?.let { chat.settings[key] = it } }
            server.ok(chat.settings)
        }

        server.route("GET", "/api/voices") { call -> server.ok(voicesOf(call.requireUser()).filter { it["status"] == "ready" }) }
        server.route("GET", "/api/voices/mine") { call -> server.ok(userVoices[call.requireUser().id].orEmpty()) }
        server.route("GET", "/api/voices/{voiceId}") { call ->
            val user = call.requireUser()
            val id = call.param("voiceId")
            val voice = voiceOf(user, id) ?: throw StubError(404, "音色不存在")
            val chatRoleIds = server.chats.values.filter { it.userId == user.id && it.settings["voice_id"] == id }.map { it.roleId }
            val roles = server.roles.values
                .filter { (it.voiceId == id || it.id in chatRoleIds) && (it.ownerId == null || it.ownerId == user.id) }
                .map { mapOf("id" to it.id, "name" to it.name) }
            server.ok(voice + ("roles" to roles))
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun extraOf(message: Map<String, Any?>) = message["extra"] as? Map<String, Any?> ?: emptyMap()

    private fun costOf(extra: Map<String, Any?>) = (extra["cost"] as? Number)?.toInt() ?: 0

    private fun JsonObject.str(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.asString

    private fun base64(text: String): String = Base64.getEncoder().encodeToString(text.toByteArray())

    private fun toneSeconds(text: String): Double = (text.length * 0.15).coerceIn(0.5, 8.0)

    /** The synthesis stand-in's audio: a 440 Hz tone as long as the text, 8 kHz 16-bit mono WAV. */
    private fun toneWav(text: String): ByteArray {
        val count = (toneSeconds(text) * 8000).toInt()
        val buffer = ByteBuffer.allocate(44 + count * 2).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray()).putInt(36 + count * 2).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(8000).putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(count * 2)
        for (i in 0 until count) buffer.putShort((sin(2 * PI * 440 * i / 8000) * 8000).toInt().toShort())
        return buffer.array()
    }

    /** The recognition stand-in: seconds of speech in a 16-bit mono WAV (as the app records it), null when silent or not WAV. */
    private fun speechSeconds(audioB64: String?): Double? {
        val bytes = Base64.getDecoder().decode(audioB64 ?: return null)
        if (bytes.size <= 44 || String(bytes, 0, 4) != "RIFF") return null
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val count = (bytes.size - 44) / 2
        val squares = (0 until count).sumOf { val sample = buffer.getShort(44 + it * 2).toDouble(); sample * sample }
        return (count.toDouble() / buffer.getInt(24)).takeIf { sqrt(squares / count) >= 200 }
    }
}
