// Stand-in for the backend's chat list: the user's chats, each with its last message.
package com.meldabex.moodly.stubs

object HomeStub : StubModule {
    override fun register(server: StubServer) {
        server.route("GET", "/api/chats") { call ->
            val user = call.requireUser()
            server.ok(server.chats.values.filter { it.userId == user.id }.map { chatItem(server, it) }.sortedByDescending { it["updated_at"] as Long })
        }
        server.route("GET", "/api/chats/{chatId}") { call ->
            val chat = server.chats[call.param("chatId")]?.takeIf { it.userId == call.requireUser().id } ?: throw StubError(404, "聊天不存在")
            server.ok(chatItem(server, chat))
        }
    }

    /** A chat as the app's ChatItem: its character and last message. */
    fun chatItem(server: StubServer, chat: StubChat): Map<String, Any?> {
        val role = server.roles[chat.roleId]
        val last = chat.messages.lastOrNull()
        return mapOf(
            "id" to chat.id, "character_uid" to chat.roleId, "character_name" to role?.name, "character_avatar" to role?.avatarUrl,
            "last_message" to last?.get("content"), "updated_at" to ((last?.get("created_at") as? Number)?.toLong() ?: 0L)
        )
    }
}
