// Stand-in for the backend's voice part: voice messages (upload, paid playback), the voice call with its speech recognition and synthesis, chat settings and voices.
package com.meldabex.moodly.stubs

import com.google.gson.JsonObject
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

object VoiceStub : StubModule {
    /** Candy a locked voice message costs to play. */
    const val VOICE_PLAYBACK_COST = 2
    /** Candy a minute of call costs once the call seconds are used up. */
    const val CANDY_PER_MINUTE = 10
    private const val SILENCE_RMS = 200.0
    private const val TONE_RATE = 8000

    private val systemVoices = listOf(
        systemVoice("voice_1", "温柔女声", "female", "今天也辛苦啦，慢慢说，我都在听。"),
        systemVoice("voice_2", "元气少年", "male", "走呀，一起出去晒晒太阳吧！"),
        systemVoice("voice_3", "沉稳男声", "male", "还是老样子，一杯热拿铁？"),
        systemVoice("voice_4", "清甜少女", "female", "嘿嘿，被我猜中了吧。")
    )

    /** The users' own (cloned) voices, by user id. */
    private val userVoices = ConcurrentHashMap<String, CopyOnWriteArrayList<Map<String, Any?>>>()

    private fun systemVoice(id: String, name: String, gender: String, text: String) =
        mapOf("id" to id, "name" to name, "gender" to gender, "preview_text" to text)

    private class CallSession(
        val id: String,
        val userId: String,
        val chatId: String,
        val voiceId: String,
        val allowanceSeconds: Int,
        val startedAt: Long = System.currentTimeMillis()
    ) {
        var lastWasIdle = false
        var result: Map<String, Any?>? = null
    }

    /** A turn's outcome: what the user said (as heard), the reply and whether it can be spoken. */
    private class Turn(val userText: String?, val replyText: String, val assistantMessageId: String, val speakable: Boolean)

    /** Adds a voice of the user's own (a test or a seed gives it; cloning is not part of the stand-in). */
    fun addUserVoice(server: StubServer, user: StubUser, name: String, status: String = "ready"): Map<String, Any?> {
        val text = "你好，这是我录下的声音，名字叫${name}。"
        val voice = mapOf(
            "id" to server.newId("myvoice"), "name" to name, "provider" to "clone", "status" to status,
            "gender" to "female", "preview_url" to server.storeFile(toneWav(text), "audio/wav"), "sample_text" to text
        )
        userVoices.getOrPut(user.id) { CopyOnWriteArrayList() } += voice
        return voice
    }

    /** A character's voice message, locked until it is paid for (ChatStub may send these as replies). */
    fun lockedVoiceMessage(server: StubServer, text: String): MutableMap<String, Any?> = mutableMapOf(
        "id" to server.newId("m"),
        "role" to "assistant",
        "content" to text,
        "content_type" to "voice",
        "media_url" to null,
        "created_at" to System.currentTimeMillis(),
        "extra" to mapOf("locked" to true, "cost" to VOICE_PLAYBACK_COST, "duration_seconds" to toneSeconds(text))
    )

    override fun register(server: StubServer) {
        val sessions = ConcurrentHashMap<String, CallSession>()
        val previewUrls = ConcurrentHashMap<String, String>()

        fun previewUrl(voice: Map<String, Any?>): String = previewUrls.getOrPut(voice["id"] as String) {
            server.storeFile(toneWav(voice["preview_text"] as String), "audio/wav")
        }
        fun voiceOption(voice: Map<String, Any?>) = mapOf(
            "id" to voice["id"], "name" to voice["name"], "gender" to voice["gender"],
            "preview_url" to previewUrl(voice), "source" to "system", "preview_text" to voice["preview_text"]
        )
        fun myVoices(user: StubUser): List<Map<String, Any?>> = userVoices[user.id].orEmpty()
        fun knownVoice(user: StubUser, voiceId: String): Boolean =
            systemVoices.any { it["id"] == voiceId } || myVoices(user).any { it["id"] == voiceId }
        fun userChat(call: StubCall, user: StubUser): StubChat =
            server.chats[call.param("chatId")]?.takeIf { it.userId == user.id } ?: throw StubError(404, "聊天不存在")
        fun settingsOf(chat: StubChat): Map<String, Any?> = SETTINGS_KEYS.associateWith { chat.settings[it] }

        // Voice messages: the recording is stored and served back.
        server.route("POST", "/api/chat/audio") { call ->
            call.requireUser()
            val part = call.parts().firstOrNull { it.name == "file" } ?: throw StubError(400, "没有收到语音文件")
            if (part.bytes.isEmpty()) throw StubError(400, "语音文件是空的")
            val url = server.storeFile(part.bytes, part.contentType ?: "audio/wav")
            server.ok(
                mapOf(
                    "url" to url,
                    "media_id" to url.substringAfterLast('/'),
                    "duration_seconds" to pcmOf(part.bytes)?.seconds
                )
            )
        }

        // Paid playback of a locked voice message: charged once; the audio is made from its text.
        server.route("POST", "/api/chats/{chatId}/messages/{messageId}/voice/charge") { call ->
            val user = call.requireUser()
            val message = voiceMessage(userChat(call, user), call.param("messageId"))
            synchronized(message) {
                val extra = extraOf(message)
                var charged = 0
                if (extra["locked"] == true && extra["playback_id"] == null) {
                    val cost = (extra["cost"] as? Number)?.toInt() ?: VOICE_PLAYBACK_COST
                    if (!server.changeCandy(user, -cost, "voice_playback", "收听语音")) throw StubError(402, "糖果不足")
                    charged = cost
                    extra["playback_id"] = server.newId("vp")
                    extra["charged_candy"] = cost
                }
                val text = message["content"]?.toString().orEmpty()
                val url = message["media_url"] as? String ?: server.storeFile(toneWav(text), "audio/wav")
                message["media_url"] = url
                extra["locked"] = false
                extra["mime_type"] = "audio/wav"
                extra["duration_seconds"] = (extra["duration_seconds"] as? Number) ?: toneSeconds(text)
                message["extra"] = extra
                server.ok(
                    mapOf(
                        "media_url" to url,
                        "mime_type" to "audio/wav",
                        "audio_duration_seconds" to (extra["duration_seconds"] as Number).toDouble(),
                        "playback_id" to extra["playback_id"],
                        "candy_charged" to charged,
                        "balance" to user.candy
                    )
                )
            }
        }

        // A paid playback that failed: the candy goes back and the voice is locked again.
        server.route("POST", "/api/chats/{chatId}/messages/{messageId}/voice/refund") { call ->
            val user = call.requireUser()
            val message = voiceMessage(userChat(call, user), call.param("messageId"))
            val playbackId = call.json().str("playback_id")
            synchronized(message) {
                val extra = extraOf(message)
                val charged = (extra["charged_candy"] as? Number)?.toInt() ?: 0
                if (extra["playback_id"] == null || charged == 0) {
                    return@route server.ok(mapOf("refunded" to false, "candy_refunded" to 0, "balance" to user.candy))
                }
                if (playbackId != null && playbackId != extra["playback_id"]) throw StubError(400, "播放记录不存在")
                server.changeCandy(user, charged, "voice_playback_refund", "语音播放失败退款")
                extra.remove("playback_id")
                extra.remove("charged_candy")
                extra["locked"] = true
                message["media_url"] = null
                message["extra"] = extra
                server.ok(mapOf("refunded" to true, "candy_refunded" to charged, "balance" to user.candy))
            }
        }

        // The voice call.
        server.route("POST", "/api/chats/{chatId}/voice-call/session") { call ->
            val user = call.requireUser()
            val chat = userChat(call, user)
            val voiceId = (chat.settings["voice_id"] as? String)?.takeIf { it.isNotBlank() }
                ?: throw StubError(400, "请先在聊天设置里选择音色")
            val allowance = user.voiceCallSeconds + user.candy * 60 / CANDY_PER_MINUTE
            if (allowance <= 0) throw StubError(402, "余额不足，请先充值")
            val session = CallSession(server.newId("vcs"), user.id, chat.id, voiceId, allowance)
            sessions[session.id] = session
            val roleName = server.roles[chat.roleId]?.name ?: "我"
            server.ok(
                mapOf(
                    "session_id" to session.id,
                    "greeting" to "喂，是你呀！我是$roleName，想和我聊点什么？",
                    "remaining_seconds" to allowance,
                    "voice_id" to voiceId
                )
            )
        }

        fun openSession(call: StubCall): Pair<StubUser, CallSession> {
            val user = call.requireUser()
            val session = sessions[call.param("sessionId")]?.takeIf { it.userId == user.id && it.result == null }
                ?: throw StubError(404, "通话不存在或已结束")
            val elapsed = (System.currentTimeMillis() - session.startedAt) / 1000
            if (elapsed > session.allowanceSeconds) throw StubError(402, "余额不足，通话已结束")
            return user to session
        }
        fun roleName(session: CallSession) =
            server.chats[session.chatId]?.let { server.roles[it.roleId]?.name } ?: "我"
        fun speakable(user: StubUser, session: CallSession): Boolean =
            systemVoices.any { it["id"] == session.voiceId } ||
                myVoices(user).any { it["id"] == session.voiceId && it["status"] == "ready" }

        // A user turn: its text, or what the recognition stand-in hears in its audio.
        fun userTurn(call: StubCall): Pair<Turn, CallSession> {
            val (user, session) = openSession(call)
            val body = call.json()
            val interrupted = body.str("interrupted_assistant_message_id") != null
            if (interrupted && body["barge_in_strong_short"]?.takeIf { !it.isJsonNull }?.asBoolean == true) {
                throw StubError(409, "已打断", 40901)
            }
            val text = body.str("text")?.trim()
            val heard = if (text.isNullOrEmpty()) {
                val pcm = body.str("audio_b64")?.let { pcmOf(Base64.getDecoder().decode(it)) }
                if (pcm == null || pcm.isSilent()) throw StubError(422, "没听清，请再说一次", 42201)
                "语音 ${pcm.seconds.roundToInt().coerceAtLeast(1)} 秒"
            } else {
                text
            }
            session.lastWasIdle = false
            val reply = "嗯，我在听。你说「${heard.take(30)}」，${roleName(session)}想听你多讲一点。"
            return Turn(heard.takeIf { text.isNullOrEmpty() }, reply, server.newId("vcm"), speakable(user, session)) to session
        }

        // The character speaks up while the user is silent, once per silence.
        fun idleTurn(call: StubCall): Pair<Turn, CallSession> {
            val (user, session) = openSession(call)
            if (session.lastWasIdle) throw StubError(409, "还不能主动说话，请稍后再试", 40902)
            session.lastWasIdle = true
            val reply = if (call.json().str("stage") == "first") "你还在吗？想聊点什么都可以哦。" else "要不要跟我说说今天过得怎么样？"
            return Turn(null, reply, server.newId("vcm"), speakable(user, session)) to session
        }

        fun jsonReply(turn: Turn, session: CallSession) = server.ok(
            mapOf(
                "turn_id" to server.newId("turn"),
                "user_text" to turn.userText,
                "reply_text" to turn.replyText,
                "assistant_message_id" to turn.assistantMessageId,
                "audio_url" to if (turn.speakable) server.storeFile(toneWav(turn.replyText), "audio/wav") else null,
                "mime_type" to if (turn.speakable) "audio/wav" else null,
                "remaining_seconds" to session.allowanceSeconds - ((System.currentTimeMillis() - session.startedAt) / 1000).toInt()
            )
        )

        // The speech-synthesis stand-in: a tone as long as the reply, its texts in Base64 headers.
        fun streamReply(turn: Turn): StubReply {
            if (!turn.speakable) {
                return StubReply.Json(mapOf("code" to 50301, "msg" to "语音合成暂不可用", "reply_text" to turn.replyText), 503)
            }
            val headers = mutableMapOf(
                "X-Voice-Call-Tts-Text-B64" to base64(turn.replyText),
                "X-Voice-Call-Tts-Transport" to "wav",
                "X-Voice-Call-Assistant-Message-Id" to turn.assistantMessageId
            )
            turn.userText?.let { headers["X-Voice-Call-Asr-Text-B64"] = base64(it) }
            return StubReply.Bytes(toneWav(turn.replyText), "audio/wav", headers)
        }

        server.route("POST", "/api/voice-call/{sessionId}/turn") { call -> userTurn(call).let { (turn, session) -> jsonReply(turn, session) } }
        server.route("POST", "/api/voice-call/{sessionId}/turn/stream") { call -> streamReply(userTurn(call).first) }
        server.route("POST", "/api/voice-call/{sessionId}/idle-turn") { call -> idleTurn(call).let { (turn, session) -> jsonReply(turn, session) } }
        server.route("POST", "/api/voice-call/{sessionId}/idle-turn/stream") { call -> streamReply(idleTurn(call).first) }

        // Barge-in: the short recording must hold a voice to count as the user talking.
        server.route("POST", "/api/voice-call/{sessionId}/barge-in/verify") { call ->
            openSession(call)
            val pcm = call.json().str("audio_b64")?.let { pcmOf(Base64.getDecoder().decode(it)) }
            val verified = pcm != null && !pcm.isSilent() && pcm.seconds >= 0.3
            server.ok(mapOf("verified" to verified, "reason" to if (verified) "voice_matched" else "no_voice"))
        }

        // End: the call's seconds come from the call seconds balance first, then from candy.
        server.route("POST", "/api/voice-call/{sessionId}/end") { call ->
            val user = call.requireUser()
            val session = sessions[call.param("sessionId")]?.takeIf { it.userId == user.id }
                ?: throw StubError(404, "通话不存在")
            synchronized(session) {
                session.result?.let { return@route server.ok(it) }
                val duration = ceil((System.currentTimeMillis() - session.startedAt) / 1000.0).toInt().coerceAtLeast(1)
                val fromSeconds = synchronized(user) {
                    minOf(user.voiceCallSeconds, duration).also { user.voiceCallSeconds -= it }
                }
                val candyDue = ceil((duration - fromSeconds) * CANDY_PER_MINUTE / 60.0).toInt()
                val candyCharged = minOf(candyDue, user.candy)
                if (candyCharged > 0) server.changeCandy(user, -candyCharged, "voice_call", "语音通话")
                val paymentSource = when {
                    fromSeconds > 0 && candyCharged > 0 -> "mixed"
                    fromSeconds > 0 -> "voice_call_seconds"
                    candyCharged > 0 -> "candy"
                    else -> "none"
                }
                val result = mapOf(
                    "duration_seconds" to duration,
                    "charged_seconds" to duration,
                    "candy_charged" to candyCharged,
                    "balance_seconds" to user.voiceCallSeconds,
                    "payment_source" to paymentSource,
                    "event_id" to server.newId("vce")
                )
                session.result = result
                server.chats[session.chatId]?.messages?.add(
                    mutableMapOf(
                        "id" to server.newId("m"),
                        "role" to "system",
                        "content" to "通话时长 %02d:%02d".format(duration / 60, duration % 60),
                        "content_type" to "voice_call_summary",
                        "media_url" to null,
                        "created_at" to System.currentTimeMillis(),
                        "extra" to result + mapOf("session_id" to session.id, "end_reason" to call.json().str("end_reason"))
                    )
                )
                server.ok(result)
            }
        }

        // Chat settings, kept in the chat.
        server.route("GET", "/api/chats/{chatId}/settings") { call ->
            val user = call.requireUser()
            server.ok(settingsOf(userChat(call, user)))
        }
        server.route("PUT", "/api/chats/{chatId}/settings") { call ->
            val user = call.requireUser()
            val chat = userChat(call, user)
            val body = call.json()
            val voiceId = body.str("voice_id")?.trim()?.takeIf { it.isNotEmpty() }
            if (voiceId != null && !knownVoice(user, voiceId)) throw StubError(400, "音色不存在")
            SETTINGS_KEYS.forEach { key ->
                val value = if (key == "voice_id") voiceId else body.str(key)
                if (value == null) chat.settings.remove(key) else chat.settings[key] = value
            }
            server.ok(settingsOf(chat))
        }

        // Voices.
        server.route("GET", "/api/voices") { call ->
            val user = call.requireUser()
            val mine = myVoices(user).filter { it["status"] == "ready" }.map { voice ->
                mapOf(
                    "id" to voice["id"], "name" to voice["name"], "gender" to voice["gender"],
                    "preview_url" to voice["preview_url"], "source" to "cloned", "preview_text" to voice["sample_text"]
                )
            }
            server.ok(systemVoices.map { voiceOption(it) } + mine)
        }
        server.route("GET", "/api/voices/mine") { call -> server.ok(myVoices(call.requireUser())) }
        server.route("GET", "/api/voices/{voiceId}") { call ->
            val user = call.requireUser()
            val voiceId = call.param("voiceId")
            val system = systemVoices.firstOrNull { it["id"] == voiceId }
            val mine = myVoices(user).firstOrNull { it["id"] == voiceId }
            val voice = when {
                system != null -> voiceOption(system) + mapOf("status" to "ready")
                mine != null -> mapOf(
                    "id" to mine["id"], "name" to mine["name"], "gender" to mine["gender"], "source" to "cloned",
                    "status" to mine["status"], "preview_url" to mine["preview_url"], "preview_text" to mine["sample_text"]
                )
                else -> throw StubError(404, "音色不存在")
            }
            val chatRoleIds = server.chats.values
                .filter { it.userId == user.id && it.settings["voice_id"] == voiceId }
                .map { it.roleId }
            val roles = server.roles.values
                .filter { it.voiceId == voiceId || it.id in chatRoleIds }
                .filter { it.ownerId == null || it.ownerId == user.id }
                .sortedBy { it.name }
                .map { mapOf("id" to it.id, "name" to it.name, "avatar_url" to it.avatarUrl) }
            server.ok(voice + mapOf("roles" to roles))
        }
    }

    private val SETTINGS_KEYS = listOf(
        "voice_id", "voice_frequency", "image_view_mode", "reply_mode", "sticker_frequency",
        "poke_receive_suffix", "poke_send_suffix", "chat_background"
    )

    private fun voiceMessage(chat: StubChat, messageId: String): MutableMap<String, Any?> {
        val message = chat.messages.firstOrNull { it["id"] == messageId } ?: throw StubError(404, "消息不存在")
        if (message["content_type"] != "voice") throw StubError(400, "这不是语音消息")
        return message
    }

    private fun extraOf(message: Map<String, Any?>): MutableMap<String, Any?> =
        (message["extra"] as? Map<*, *>).orEmpty().entries.associate { it.key.toString() to it.value }.toMutableMap()

    private fun JsonObject.str(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.asString

    private fun base64(text: String): String = Base64.getEncoder().encodeToString(text.toByteArray(Charsets.UTF_8))

    private fun toneSeconds(text: String): Double = (text.length * 0.15).coerceIn(0.5, 8.0)

    /** The synthesis stand-in's audio: a 440 Hz tone, 8 kHz 16-bit mono WAV, as long as the text asks. */
    private fun toneWav(text: String): ByteArray {
        val count = (toneSeconds(text) * TONE_RATE).toInt()
        val buffer = ByteBuffer.allocate(44 + count * 2).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray()).putInt(36 + count * 2).put("WAVE".toByteArray())
        buffer.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
        buffer.putInt(TONE_RATE).putInt(TONE_RATE * 2).putShort(2).putShort(16)
        buffer.put("data".toByteArray()).putInt(count * 2)
        for (i in 0 until count) buffer.putShort((sin(2 * PI * 440 * i / TONE_RATE) * 8000).toInt().toShort())
        return buffer.array()
    }

    private class Pcm(val samples: ShortArray, sampleRate: Int) {
        val seconds: Double = samples.size.toDouble() / sampleRate
        fun isSilent(): Boolean =
            samples.isEmpty() || sqrt(samples.sumOf { it.toDouble() * it } / samples.size) < SILENCE_RMS
    }

    /** The 16-bit PCM of a WAV file, or null for anything else. */
    private fun pcmOf(bytes: ByteArray): Pcm? {
        if (bytes.size < 44 || String(bytes, 0, 4) != "RIFF" || String(bytes, 8, 4) != "WAVE") return null
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        var sampleRate = 0
        var offset = 12
        while (offset + 8 <= bytes.size) {
            val id = String(bytes, offset, 4)
            val size = buffer.getInt(offset + 4)
            val start = offset + 8
            when (id) {
                "fmt " -> sampleRate = buffer.getInt(start + 4)
                "data" -> {
                    if (sampleRate <= 0) return null
                    val end = minOf(bytes.size, start + size.coerceAtLeast(0))
                    return Pcm(ShortArray((end - start) / 2) { buffer.getShort(start + it * 2) }, sampleRate)
                }
            }
            offset = start + size + (size and 1)
        }
        return null
    }
}
