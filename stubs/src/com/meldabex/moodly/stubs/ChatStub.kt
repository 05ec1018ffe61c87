// Stand-in for the backend's chat part: messages, the character's replies, photos, stickers, transfers, paid images, inner OS and the reply gate.
package com.meldabex.moodly.stubs

import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap

/*
 * The reply stand-in answers each user message with one character message, from the text: "图片" -> a locked image
 * (5 candy to open), "转账" -> a transfer of 10 candy, "心声" -> a reply offering an inner OS (free to generate,
 * 3 candy to unlock), "违规" -> refused (422), "出错" -> server error (500); otherwise a text reply quoting it.
 * A photo whose bytes contain "reject" is refused. A "hold" gate keeps the reply until committed; a
 * non-VIP past the free messages (strategy "chat_free_messages", default 20) gets a membership_guide.
 */
object ChatStub : StubModule {
    private const val PHOTO_REJECTED = "图片内容不符合规范，请换一张"

    override fun register(server: StubServer) {
        var clock = 0L
        var regenerations = 0
        val heldReplies = ConcurrentHashMap<String, MutableMap<String, Any?>>()
        val discardedGates = ConcurrentHashMap.newKeySet<String>()
        val customStickers = ConcurrentHashMap<String, List<Map<String, Any?>>>()
        val builtInStickers = listOf("你好", "比心", "哈哈").map { mapOf("id" to "stk_$it", "name" to it, "url" to "sticker://$it") }

        fun message(role: String, content: String, type: String = "text", mediaUrl: String? = null, extra: Map<String, Any?> = emptyMap()) =
            synchronized(this) {
                clock = maxOf(clock + 1, System.currentTimeMillis())
                mutableMapOf<String, Any?>(
                    "id" to server.newId("msg"), "role" to role, "content" to content, "content_type" to type,
                    "media_url" to mediaUrl, "created_at" to clock, "extra" to extra.toMutableMap()
                )
            }

        fun chatOf(call: StubCall): Pair<StubUser, StubChat> {
            val user = call.requireUser()
            return user to (server.chats[call.param("chatId")]?.takeIf { it.userId == user.id } ?: throw StubError(404, "聊天不存在"))
        }

        @Suppress("UNCHECKED_CAST")
        fun targetOf(chat: StubChat, call: StubCall): Pair<MutableMap<String, Any?>, MutableMap<String, Any?>> {
            val target = chat.messages.firstOrNull { it["id"] == call.param("messageId") } ?: throw StubError(404, "消息不存在")
            return target to target["extra"] as MutableMap<String, Any?>
        }

        fun replyFor(type: String, text: String, variant: Int): MutableMap<String, Any?> {
            val again = if (variant > 0) "（换个说法 $variant）" else ""
            return when {
                type != "text" -> message("assistant", "收到你的${if (type == "nudge") "拍一拍" else "消息"}啦$again")
                "图片" in text -> message("assistant", "给你看一张照片$again", "image", extra = mapOf("locked" to true, "cost" to 5))
                "转账" in text -> message("assistant", "请你喝奶茶～$again", "transfer", extra = mapOf("amount" to 10, "status" to "pending"))
                "心声" in text -> message("assistant", "嗯，我记在心里了$again", extra = mapOf("inner_os_available" to true))
                else -> message("assistant", "我听到你说「$text」啦$again")
            }
        }

        server.route("GET", "/api/chats/{chatId}/messages") { call ->
            val all = chatOf(call).second.messages.toList()
            val end = call.query["before_id"]?.let { id -> all.indexOfFirst { it["id"] == id } } ?: all.size
            val start = (end - (call.query["limit"]?.toIntOrNull() ?: 20)).coerceAtLeast(0)
            server.ok(mapOf("items" to all.subList(start, end), "has_more" to (start > 0)))
        }

        server.route("POST", "/api/chats/{chatId}/messages") { call ->
            val (user, chat) = chatOf(call)
            val body = call.json()
            val type = body.text("content_type")
            val content = body.text("content")
            if ("违规" in content) throw StubError(422, "消息内容不符合规范")
            if ("出错" in content) throw StubError(500, "服务繁忙，请稍后再试")
            val extra = body.getAsJsonObject("extra")?.let { server.gson.fromJson(it, Map::class.java) as Map<String, Any?> }.orEmpty()
            val gateId = body.getAsJsonObject("reply_output_gate")?.takeIf { it.text("output_mode") == "hold" }?.text("gate_id")
            val userMessage = message("user", content, type, body.text("media_url").ifEmpty { null }, extra)
            val reply = replyFor(type, content, 0)
            synchronized(chat) {
                chat.messages += userMessage
                when (gateId) {
                    null -> chat.messages += reply
                    in discardedGates -> Unit
                    else -> heldReplies[gateId] = reply
                }
            }
            val sent = server.chats.values.filter { it.userId == user.id }.sumOf { c -> c.messages.count { it["role"] == "user" } }
            val vip = user.isVip && (user.vipExpireAt ?: Long.MAX_VALUE) > System.currentTimeMillis()
            val guide = mapOf("title" to "免费消息已用完", "message" to "开通会员，和TA无限畅聊", "button_text" to "开通会员")
                .takeIf { !vip && sent > ((server.strategy["chat_free_messages"] as? Number)?.toInt() ?: 20) }
            server.ok(mapOf("user_message" to userMessage, "assistant_messages" to listOf(reply), "membership_guide" to guide))
        }

        server.route("POST", "/api/chats/{chatId}/messages/{messageId}/regenerate") { call ->
            val (_, chat) = chatOf(call)
            synchronized(chat) {
                val index = chat.messages.indexOf(targetOf(chat, call).first)
                val userIndex = chat.messages.subList(0, index).indexOfLast { it["role"] == "user" }
                if (userIndex < 0 || chat.messages.drop(index).any { it["role"] == "user" }) throw StubError(400, "只能重新生成最后一条回复")
                val userMessage = chat.messages[userIndex]
                val old = chat.messages.drop(userIndex + 1)
                chat.messages.removeAll(old)
                // A regenerated reply repeats the keyword-chosen answer, and only the shared
                // regeneration counter in its suffix tells it apart from the earlier one.
                val reply = replyFor(userMessage["content_type"] as String, userMessage["content"] as String, ++regenerations)
                chat.messages += reply
                server.ok(mapOf("user_message" to userMessage, "assistant_messages" to listOf(reply), "deleted_message_ids" to old.map { it["id"] }))
            }
        }

        server.route("POST", "/api/chat/photo") { call ->
            call.requireUser()
            val part = call.parts().first { it.name == "file" }
            if (String(part.bytes).contains("reject")) throw StubError(422, PHOTO_REJECTED)
            val url = server.storeFile(part.bytes, part.contentType ?: "image/jpeg")
            server.ok(mapOf("media_url" to url, "media_id" to url.substringAfterLast('/')))
        }

        server.route("POST", "/api/chats/{chatId}/reply-gates/{gateId}/{action}") { call ->
            val (_, chat) = chatOf(call)
            val reply = heldReplies.remove(call.param("gateId"))
            if (call.param("action") == "discard") discardedGates += call.param("gateId")
            val shown = listOfNotNull(reply.takeIf { call.param("action") == "commit" })
            synchronized(chat) { chat.messages += shown }
            server.ok(mapOf("assistant_messages" to shown))
        }

        fun charge(user: StubUser, cost: Int, label: String) {
            if (!server.changeCandy(user, -cost, "chat", label)) throw StubError(402, "糖果不足")
        }

        server.route("POST", "/api/chats/{chatId}/messages/{messageId}/image-access") { call ->
            val (user, chat) = chatOf(call)
            val (target, extra) = targetOf(chat, call)
            synchronized(chat) {
                if (extra["locked"] == true) {
                    charge(user, (extra["cost"] as Number).toInt(), "查看付费图片")
                    // Opening a locked image stores a one-byte file as its media_url rather than
                    // any real picture.
                    target["media_url"] = server.storeFile(byteArrayOf(1), "image/png")
                    extra["locked"] = false
                }
            }
            server.ok(mapOf("status" to "ready", "image_url" to target["media_url"], "balance" to user.candy))
        }

        server.route("POST", "/api/chats/{chatId}/messages/{messageId}/transfer/{action}") { call ->
            val (user, chat) = chatOf(call)
            val (target, extra) = targetOf(chat, call)
            synchronized(chat) {
                if (extra["status"] != "pending") throw StubError(409, if (extra["status"] == "claimed") "转账已领取" else "转账已退还")
                val claim = call.param("action") == "claim"
                if (claim) server.changeCandy(user, (extra["amount"] as Number).toInt(), "transfer", "领取转账")
                extra["status"] = if (claim) "claimed" else "refunded"
            }
            server.ok(mapOf("message" to target, "balance" to user.candy))
        }

        server.route("POST", "/api/chats/{chatId}/messages/{messageId}/inner-os/generate") { call ->
            val (target, extra) = targetOf(chatOf(call).second, call)
            if (extra["inner_os_available"] != true) return@route server.ok(mapOf("code" to 40001, "msg" to "这条消息没有心声"))
            val said = call.json().text("current_user_message")
            // The inner OS text is a fixed sentence quoting current_user_message, not a generated
            // one.
            extra.putIfAbsent("inner_os", mapOf("status" to "locked", "cost" to 3, "text" to "其实听你说「$said」的时候，我心里暖暖的。"))
            server.ok(mapOf("code" to 0, "msg" to "ok", "data" to mapOf("message" to target)))
        }

        server.route("POST", "/api/chats/{chatId}/messages/{messageId}/inner-os/unlock") { call ->
            val (user, chat) = chatOf(call)
            val (target, extra) = targetOf(chat, call)
            val innerOS = extra["inner_os"] as? Map<*, *> ?: throw StubError(400, "请先生成心声")
            synchronized(chat) {
                if (innerOS["status"] == "locked") {
                    charge(user, 3, "解锁心声")
                    extra["inner_os"] = mapOf("status" to "unlocked", "content" to innerOS["text"])
                }
            }
            server.ok(mapOf("message" to target, "balance" to user.candy))
        }

        fun library(user: StubUser) = mapOf("stickers" to builtInStickers + customStickers[user.id].orEmpty())
        server.route("GET", "/api/stickers") { call -> server.ok(library(call.requireUser())) }
        server.route("POST", "/api/stickers") { call ->
            val user = call.requireUser()
            val body = call.json()
            val sticker = mapOf("id" to server.newId("stk"), "name" to body.text("name"), "url" to body.text("url"))
            customStickers.merge(user.id, listOf(sticker)) { a, b -> a + b }
            server.ok(library(user))
        }
    }

    private fun JsonObject.text(key: String): String = get(key)?.takeIf { !it.isJsonNull }?.asString.orEmpty()
}
