// Stand-in for the backend's roles part: the seeded characters, the user's own roles, and starting a chat with one.
package com.meldabex.moodly.stubs

import com.google.gson.JsonObject

object RolesStub : StubModule {
    override fun register(server: StubServer) {
        // The seeded characters, then the user's own roles.
        server.route("GET", "/api/roles") { call ->
            val user = call.requireUser()
            server.ok(
                server.roles.values.filter { it.ownerId == null || it.ownerId == user.id }
                    .sortedWith(compareBy({ it.ownerId != null }, { it.id }))
                    .map { roleJson(server, it, user) }
            )
        }
        server.route("GET", "/api/roles/{roleId}") { call ->
            val user = call.requireUser()
            server.ok(roleJson(server, visibleRole(server, call.param("roleId"), user), user))
        }
        // Starts the user's chat with the role, or gives the one that exists.
        server.route("POST", "/api/roles/{roleId}/chat") { call ->
            val user = call.requireUser()
            val role = visibleRole(server, call.param("roleId"), user)
            server.ok(HomeStub.chatItem(server, chatWith(server, user, role)))
        }
        // A custom role {name, persona, voice_id}: created with its chat.
        server.route("POST", "/api/roles") { call ->
            val user = call.requireUser()
            val body = call.json()
            val name = body.text("name")
            val persona = body.text("persona")
            checkRequired(name, persona)
            val role = StubRole(
                id = server.newId("role"), name = name, persona = persona,
                voiceId = body.text("voice_id").ifEmpty { null }, ownerId = user.id
            )
            server.roles[role.id] = role
            val chat = chatWith(server, user, role)
            server.ok(mapOf("role" to roleJson(server, role, user), "chat_id" to chat.id))
        }
        server.route("PUT", "/api/roles/{roleId}") { call ->
            val user = call.requireUser()
            val role = server.roles[call.param("roleId")] ?: throw StubError(404, "角色不存在")
            if (role.ownerId != user.id) throw StubError(403, "只能编辑自己创建的角色")
            val body = call.json()
            val name = body.text("name")
            val persona = body.text("persona")
            checkRequired(name, persona)
            role.name = name
            role.persona = persona
            if (body.has("voice_id")) role.voiceId = body.text("voice_id").ifEmpty { null }
            server.ok(roleJson(server, role, user))
        }
    }

    private fun checkRequired(name: String, persona: String) {
        if (name.isEmpty()) throw StubError(400, "请输入角色名称")
        if (persona.isEmpty()) throw StubError(400, "请输入角色设定")
    }

    /** A seeded character or one of the user's own roles; others are not found. */
    private fun visibleRole(server: StubServer, roleId: String, user: StubUser): StubRole =
        server.roles[roleId]?.takeIf { it.ownerId == null || it.ownerId == user.id }
            ?: throw StubError(404, "角色不存在")

    /** The user's chat with the role; a new one starts with the character's greeting. */
    private fun chatWith(server: StubServer, user: StubUser, role: StubRole): StubChat = synchronized(server.chats) {
        server.chats.values.firstOrNull { it.userId == user.id && it.roleId == role.id }
            ?: StubChat(id = server.newId("chat"), userId = user.id, roleId = role.id).also { chat ->
                chat.messages += mutableMapOf<String, Any?>(
                    "id" to server.newId("msg"), "role" to "assistant", "content" to "你好，我是${role.name}。",
                    "content_type" to "text", "media_url" to null, "created_at" to System.currentTimeMillis(),
                    "extra" to mutableMapOf<String, Any?>()
                )
                server.chats[chat.id] = chat
            }
    }

    private fun roleJson(server: StubServer, role: StubRole, user: StubUser): Map<String, Any?> = mapOf(
        "id" to role.id, "name" to role.name, "persona" to role.persona,
        "avatar_url" to role.avatarUrl, "voice_id" to role.voiceId,
        "is_custom" to (role.ownerId == user.id),
        "chat_id" to server.chats.values.firstOrNull { it.userId == user.id && it.roleId == role.id }?.id
    )

    private fun JsonObject.text(key: String): String =
        get(key)?.takeIf { !it.isJsonNull }?.asString?.trim().orEmpty()
}
