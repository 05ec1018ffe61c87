// Stand-in for the backend's roles: the seeded characters, the user's own roles, and starting a chat with one.
package com.meldabex.moodly.stubs

object RolesStub : StubModule {
    override fun register(server: StubServer) {
        server.route("GET", "/api/roles") { call ->
            val user = call.requireUser()
            server.ok(server.roles.values.filter { it.ownerId in listOf(null, user.id) }.sortedBy { it.id }.map { roleJson(server, it, user) })
        }
        server.route("GET", "/api/roles/{roleId}") { call ->
            val user = call.requireUser()
            server.ok(roleJson(server, role(call, user), user))
        }
        server.route("POST", "/api/roles/{roleId}/chat") { call ->
            val user = call.requireUser()
            server.ok(HomeStub.chatItem(server, chatWith(server, user, role(call, user))))
        }
        server.route("POST", "/api/roles") { call ->
            val user = call.requireUser()
            val role = StubRole(server.newId("role"), "", "", ownerId = user.id)
            update(call, role)
            server.roles[role.id] = role
            server.ok(HomeStub.chatItem(server, chatWith(server, user, role)))
        }
        server.route("PUT", "/api/roles/{roleId}") { call ->
            val user = call.requireUser()
            val role = role(call, user)
            if (role.ownerId != user.id) throw StubError(403, "只能编辑自己创建的角色")
            update(call, role)
            server.ok(roleJson(server, role, user))
        }
    }

    /** A seeded character or one of the user's own roles. */
    private fun role(call: StubCall, user: StubUser): StubRole =
        call.server.roles[call.param("roleId")]?.takeIf { it.ownerId in listOf(null, user.id) } ?: throw StubError(404, "角色不存在")

    /** Takes {name, persona, voice_id} from the request; a blank name or persona is refused. */
    private fun update(call: StubCall, role: StubRole) {
        val body = call.json()
        fun text(key: String) = body[key]?.takeIf { !it.isJsonNull }?.asString?.trim().orEmpty()
        if (text("name").isEmpty()) throw StubError(400, "请输入角色名称")
        if (text("persona").isEmpty()) throw StubError(400, "请输入角色设定")
        role.name = text("name")
        role.persona = text("persona")
        role.voiceId = text("voice_id").ifEmpty { null }
    }

    /** The user's chat with the role; a new one starts with the character's greeting. */
    private fun chatWith(server: StubServer, user: StubUser, role: StubRole): StubChat = synchronized(server.chats) {
        server.chats.values.firstOrNull { it.userId == user.id && it.roleId == role.id }
            ?: StubChat(server.newId("chat"), user.id, role.id).also { chat ->
                chat.messages += mutableMapOf<String, Any?>(
                    "id" to server.newId("msg"), "role" to "assistant", "content" to "你好，我是${role.name}。",
                    "content_type" to "text", "created_at" to System.currentTimeMillis(), "extra" to mutableMapOf<String, Any?>()
                )
                server.chats[chat.id] = chat
            }
    }

    private fun roleJson(server: StubServer, role: StubRole, user: StubUser) = mapOf(
        "id" to role.id, "name" to role.name, "persona" to role.persona, "voice_id" to role.voiceId,
        "is_custom" to (role.ownerId == user.id),
        "chat_id" to server.chats.values.firstOrNull { it.userId == user.id && it.roleId == role.id }?.id
    )
}
