// Stand-in for the backend's chat part: messages, the character's replies (computed from the user's text), photos, stickers, transfers, paid images, inner OS and the reply gate.
package com.meldabex.moodly.stubs

import com.google.gson.JsonObject
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

/*
 * The reply stand-in answers every user message with one character message, computed from the text:
 *   - text with "图片"  -> a locked (paid) image, extra {locked: true, cost: 5}; opening it costs 5 candy
 *   - text with "转账"  -> a transfer of 10 candy, extra {amount: 10, status: "pending"}, to claim or refund once
 *   - text with "心声"  -> a text reply offering an inner OS (extra inner_os_available); generating it is
 *                         free, unlocking it costs 3 candy
 *   - text with "违规"  -> the text is refused (HTTP 422, "消息内容不符合规范")
 *   - text with "出错"  -> the server fails (HTTP 500, "服务繁忙，请稍后再试")
 *   - any other text    -> a short text reply that mentions the user's text
 * Photos, stickers, voices and pokes ("nudge") get a short text reply. A photo whose file name
 * contains "reject" or whose bytes contain "REJECT" is refused ("图片内容不符合规范，请换一张").
 * A turn sent with reply gate output_mode "hold" keeps its reply out of the chat until the gate is
 * committed; a discarded gate drops it. A non-VIP user past the free messages (strategy
 * "chat_free_messages", default 20) gets a membership_guide with each send result.
 */
object ChatStub : StubModule {
    private const val FREE_MESSAGES_DEFAULT = 20
    private const val LOCKED_IMAGE_COST = 5
    private const val TRANSFER_AMOUNT = 10
    private const val INNER_OS_COST = 3
    private const val PHOTO_REJECTED = "图片内容不符合规范，请换一张"

    private val builtInStickers = listOf(
        sticker("stk_hello", "你好", "打招呼"),
        sticker("stk_heart", "比心", "喜欢"),
        sticker("stk_haha", "哈哈", "开心"),
        sticker("stk_hug", "抱抱", "安慰")
    )

    /** A 1×1 PNG: the picture a paid image opens to. */
    private val lockedImageBytes: ByteArray = Base64.getDecoder().decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="
    )

    override fun register(server: StubServer) {
        val clock = AtomicLong(0)
        fun now(): Long = clock.updateAndGet { maxOf(it + 1, System.currentTimeMillis()) }
        /** Replies of "hold" turns by gate id, until committed or discarded. */
        val heldReplies = ConcurrentHashMap<String, List<MutableMap<String, Any?>>>()
        val discardedGates = ConcurrentHashMap.newKeySet<String>()
        /** Send results by chat and client_message_id, so a retried send is answered once. */
        val turns = ConcurrentHashMap<String, Map<String, Any?>>()
        val customStickers = ConcurrentHashMap<String, MutableList<Map<String, Any?>>>()
        val innerOSTexts = ConcurrentHashMap<String, String>()
        val regenerations = ConcurrentHashMap<String, Int>()

        fun message(role: String, content: String, type: String = "text", mediaUrl: String? = null, extra: Map<String, Any?> = emptyMap()) =
            mutableMapOf<String, Any?>(
                "id" to server.newId("msg"), "role" to role, "content" to content, "content_type" to type,
                "media_url" to mediaUrl, "created_at" to now(), "extra" to extra.toMutableMap()
            )

        fun chatOf(call: StubCall): Pair<StubUser, StubChat> {
            val user = call.requireUser()
            val chat = server.chats[call.param("chatId")]?.takeIf { it.userId == user.id }
                ?: throw StubError(404, "聊天不存在")
            return user to chat
        }

        fun messageOf(chat: StubChat, call: StubCall): MutableMap<String, Any?> =
            chat.messages.firstOrNull { it["id"] == call.param("messageId") } ?: throw StubError(404, "消息不存在")

        @Suppress("UNCHECKED_CAST")
        fun extraOf(message: MutableMap<String, Any?>): MutableMap<String, Any?> =
            message["extra"] as MutableMap<String, Any?>

        /** The character's reply to one user message; [variant] > 0 words it anew (regenerate). */
        fun replyFor(chat: StubChat, type: String, text: String, variant: Int): MutableMap<String, Any?> {
            val name = server.roles[chat.roleId]?.name ?: "我"
            val again = if (variant > 0) "（换个说法 $variant）" else ""
            return when {
                type == "nudge" -> message("assistant", "干嘛拍我呀～$again")
                type == "image" -> message("assistant", "收到你的照片啦，拍得真好看！$again")
                type == "sticker" -> message("assistant", "哈哈，这个表情好可爱$again")
                type == "voice" -> message("assistant", "听到你的声音真开心$again")
                text.contains("图片") -> message(
                    "assistant", "给你看一张我刚拍的照片$again", type = "image",
                    extra = mapOf("locked" to true, "cost" to LOCKED_IMAGE_COST)
                )
                text.contains("转账") -> message(
                    "assistant", "请你喝奶茶～$again", type = "transfer",
                    extra = mapOf("amount" to TRANSFER_AMOUNT, "status" to "pending")
                )
                text.contains("心声") -> message(
                    "assistant", "嗯……你说「$text」，我记在心里了。$again",
                    extra = mapOf("inner_os_available" to true)
                )
                else -> message("assistant", "我听到你说「$text」啦，$name 会一直陪着你。$again")
            }
        }

        server.route("GET", "/api/chats/{chatId}/messages") { call ->
            val (_, chat) = chatOf(call)
            val limit = call.query["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 20
            val all = chat.messages.toList()
            val end = call.query["before_id"]?.takeIf { it.isNotBlank() }
                ?.let { id -> all.indexOfFirst { it["id"] == id }.takeIf { it >= 0 } ?: 0 }
                ?: all.size
            val start = (end - limit).coerceAtLeast(0)
            server.ok(mapOf("items" to all.subList(start, end), "has_more" to (start > 0)))
        }

        server.route("POST", "/api/chats/{chatId}/messages") { call ->
            val (user, chat) = chatOf(call)
            val body = call.json()
            val clientId = body.text("client_message_id")
            turns["${chat.id}/$clientId"]?.takeIf { clientId.isNotEmpty() }?.let { return@route server.ok(it) }
            val type = body.text("content_type").ifEmpty { "text" }
            val content = body.text("content")
            if (type == "text" && content.isEmpty()) throw StubError(400, "消息内容不能为空")
            if (type == "text" && content.contains("违规")) throw StubError(422, "消息内容不符合规范", 42210)
            if (type == "text" && content.contains("出错")) throw StubError(500, "服务繁忙，请稍后再试")
            @Suppress("UNCHECKED_CAST")
            val extra = body.getAsJsonObject("extra")?.let { server.gson.fromJson(it, Map::class.java) as Map<String, Any?> }.orEmpty()
            val mediaUrl = body.text("media_url").ifEmpty { null }
            val gate = body.getAsJsonObject("reply_output_gate")
            val gateId = gate?.text("gate_id").orEmpty()
            val hold = gate?.text("output_mode") == "hold"
            val result = synchronized(chat) {
                val userMessage = message("user", content, type, mediaUrl, extra + ("client_message_id" to clientId))
                chat.messages += userMessage
                val reply = replyFor(chat, type, content, 0)
                when {
                    !hold -> chat.messages += reply
                    gateId in discardedGates -> Unit
                    else -> heldReplies[gateId] = listOf(reply)
                }
                val sent = server.chats.values.filter { it.userId == user.id }
                    .sumOf { c -> c.messages.count { it["role"] == "user" && it["content_type"] != "nudge" } }
                val freeMessages = (server.strategy["chat_free_messages"] as? Number)?.toInt() ?: FREE_MESSAGES_DEFAULT
                val vip = user.isVip && (user.vipExpireAt ?: Long.MAX_VALUE) > System.currentTimeMillis()
                val guide = if (!vip && sent > freeMessages) {
                    mapOf(
                        "title" to "免费消息已用完", "message" to "开通会员，和TA无限畅聊",
                        "button_text" to "开通会员", "source" to "chat_membership_guide"
                    )
                } else null
                mapOf(
                    "user_message" to userMessage, "assistant_messages" to listOf(reply),
                    "decision" to mapOf("action" to "reply"), "state" to "idle",
                    "turn_status" to if (hold) "held" else "completed", "membership_guide" to guide
                )
            }
            if (clientId.isNotEmpty()) turns["${chat.id}/$clientId"] = result
            server.ok(result)
        }

        server.route("POST", "/api/chats/{chatId}/messages/{messageId}/regenerate") { call ->
            val (_, chat) = chatOf(call)
            val result = synchronized(chat) {
                val target = messageOf(chat, call)
                val index = chat.messages.indexOf(target)
                if (target["role"] != "assistant" || chat.messages.drop(index + 1).any { it["role"] == "user" }) {
                    throw StubError(400, "只能重新生成最后一条回复")
                }
                val userMessage = chat.messages.take(index).lastOrNull { it["role"] == "user" }
                    ?: throw StubError(400, "这条回复不能重新生成")
                val old = chat.messages.drop(chat.messages.indexOf(userMessage) + 1).filter { it["role"] == "assistant" }
                chat.messages.removeAll(old.toSet())
                val variant = regenerations.merge(userMessage["id"] as String, 1) { a, b -> a + b } ?: 1
                val reply = replyFor(chat, userMessage["content_type"] as String, userMessage["content"] as String, variant)
                chat.messages += reply
                mapOf(
                    "user_message" to userMessage, "assistant_messages" to listOf(reply),
                    "deleted_message_ids" to old.map { it["id"] }, "decision" to mapOf("action" to "reply")
                )
            }
            server.ok(result)
        }

        server.route("POST", "/api/chat/photo") { call ->
            call.requireUser()
            val part = call.parts().firstOrNull { it.name == "file" } ?: throw StubError(400, "缺少图片文件")
            if (part.bytes.isEmpty()) throw StubError(400, "图片内容为空")
            val rejected = part.fileName.orEmpty().contains("reject", ignoreCase = true) ||
                String(part.bytes, Charsets.ISO_8859_1).contains("REJECT")
            if (rejected) throw StubError(422, PHOTO_REJECTED, 42201)
            val url = server.storeFile(part.bytes, part.contentType ?: "image/jpeg")
            server.ok(mapOf("media_url" to url, "media_id" to url.substringAfterLast('/')))
        }

        server.route("POST", "/api/chats/{chatId}/reply-gates/{gateId}/commit") { call ->
            val (_, chat) = chatOf(call)
            val replies = heldReplies.remove(call.param("gateId")).orEmpty()
            synchronized(chat) { chat.messages += replies }
            server.ok(mapOf("assistant_messages" to replies))
        }

        server.route("POST", "/api/chats/{chatId}/reply-gates/{gateId}/discard") { call ->
            chatOf(call)
            discardedGates += call.param("gateId")
            heldReplies.remove(call.param("gateId"))
            server.ok(mapOf("assistant_messages" to emptyList<Any>()))
        }

        server.route("POST", "/api/chats/{chatId}/messages/{messageId}/image-access") { call ->
            val (user, chat) = chatOf(call)
            val target = messageOf(chat, call)
            val extra = extraOf(target)
            if (target["content_type"] != "image") throw StubError(400, "这条消息不是图片")
            val cost = (extra["cost"] as? Number)?.toInt() ?: 0
            synchronized(chat) {
                if (extra["locked"] == true) {
                    if (!server.changeCandy(user, -cost, "image_access", "查看付费图片")) {
                        throw StubError(402, "糖果不足", 40201)
                    }
                    target["media_url"] = server.storeFile(lockedImageBytes, "image/png")
                    extra["locked"] = false
                    extra["image_access_status"] = "ready"
                }
            }
            server.ok(mapOf("status" to "ready", "image_url" to target["media_url"], "cost" to cost, "balance" to user.candy))
        }

        fun transferAction(call: StubCall, claim: Boolean): StubReply {
            val (user, chat) = chatOf(call)
            val target = messageOf(chat, call)
            val extra = extraOf(target)
            if (target["content_type"] != "transfer") throw StubError(400, "这条消息不是转账")
            synchronized(chat) {
                when (extra["status"]) {
                    "claimed" -> throw StubError(409, "转账已领取")
                    "refunded" -> throw StubError(409, "转账已退还")
                }
                if (claim) {
                    server.changeCandy(user, (extra["amount"] as Number).toInt(), "transfer", "领取转账")
                }
                extra["status"] = if (claim) "claimed" else "refunded"
            }
            return server.ok(mapOf("message" to target, "balance" to user.candy))
        }
        server.route("POST", "/api/chats/{chatId}/messages/{messageId}/transfer/claim") { call -> transferAction(call, claim = true) }
        server.route("POST", "/api/chats/{chatId}/messages/{messageId}/transfer/refund") { call -> transferAction(call, claim = false) }

        server.route("POST", "/api/chats/{chatId}/messages/{messageId}/inner-os/generate") { call ->
            val (_, chat) = chatOf(call)
            val target = messageOf(chat, call)
            val extra = extraOf(target)
            if (extra["inner_os_available"] != true) {
                return@route server.ok(mapOf("code" to 40001, "msg" to "这条消息没有心声", "data" to null))
            }
            synchronized(chat) {
                if (extra["inner_os"] == null) {
                    val said = call.json().text("current_user_message").ifEmpty { "这些" }
                    innerOSTexts[target["id"] as String] = "其实听你说「$said」的时候，我心里暖暖的。"
                    extra["inner_os"] = mapOf("status" to "locked", "cost" to INNER_OS_COST)
                }
            }
            server.ok(mapOf("code" to 0, "msg" to "ok", "data" to mapOf("message" to target)))
        }

        server.route("POST", "/api/chats/{chatId}/messages/{messageId}/inner-os/unlock") { call ->
            val (user, chat) = chatOf(call)
            val target = messageOf(chat, call)
            val extra = extraOf(target)
            val innerOS = extra["inner_os"] as? Map<*, *> ?: throw StubError(400, "请先生成心声")
            synchronized(chat) {
                if (innerOS["status"] == "locked") {
                    if (!server.changeCandy(user, -INNER_OS_COST, "inner_os", "解锁心声")) {
                        throw StubError(402, "糖果不足", 40201)
                    }
                    extra["inner_os"] = mapOf(
                        "status" to "unlocked", "cost" to INNER_OS_COST, "content" to innerOSTexts[target["id"] as String]
                    )
                }
            }
            server.ok(mapOf("message" to target, "balance" to user.candy))
        }

        fun library(user: StubUser) = mapOf("stickers" to builtInStickers + customStickers[user.id].orEmpty())

        server.route("GET", "/api/stickers") { call -> server.ok(library(call.requireUser())) }

        server.route("POST", "/api/stickers") { call ->
            val user = call.requireUser()
            val body = call.json()
            val name = body.text("name").ifEmpty { throw StubError(400, "表情名称不能为空") }
            val url = body.text("url").ifEmpty { throw StubError(400, "缺少表情图片") }
            customStickers.getOrPut(user.id) { CopyOnWriteArrayList() } +=
                mapOf("id" to server.newId("stk"), "name" to name, "url" to url, "keyword" to body.text("keyword"), "custom" to true)
            server.ok(library(user))
        }

        server.route("DELETE", "/api/stickers/{stickerId}") { call ->
            val user = call.requireUser()
            val removed = customStickers[user.id]?.removeIf { it["id"] == call.param("stickerId") } == true
            if (!removed) throw StubError(404, "表情不存在")
            server.ok(library(user))
        }
    }

    private fun sticker(id: String, name: String, keyword: String) =
        mapOf("id" to id, "name" to name, "url" to "sticker://$id", "keyword" to keyword, "custom" to false)

    private fun JsonObject.text(key: String): String =
        get(key)?.takeIf { !it.isJsonNull }?.asString?.trim().orEmpty()
}
