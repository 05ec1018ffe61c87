// Stand-in for the backend's moments: the feed, posting, and a character's answer to a user's post.
package com.meldabex.moodly.stubs

import com.google.gson.JsonParser
import java.util.concurrent.CopyOnWriteArrayList

object MomentsStub : StubModule {
    override fun register(server: StubServer) {
        // Per server, newest first: the seeded characters' posts, then what users post ("user_id" marks those).
        val moments = CopyOnWriteArrayList<Map<String, Any?>>()
        JsonParser.parseString(server.seedFile("moments.json").readText()).asJsonArray.forEach {
            val o = it.asJsonObject
            val role = server.roles[o["character_id"].asString]!!
            moments.add(0, mapOf(
                "id" to o["id"].asString, "author_type" to "character", "author_id" to role.id, "author_name" to role.name,
                "content" to o["content"].asString, "comments" to emptyList<Any>()
            ))
        }
        fun visible(user: StubUser) = moments.filter { it["user_id"] in listOf(null, user.id) }

        server.route("GET", "/api/moments") { call -> server.ok(visible(call.requireUser())) }
        server.route("POST", "/api/moments") { call ->
            val user = call.requireUser()
            val content = call.json()["content"]?.asString?.trim().orEmpty()
            if (content.isEmpty()) throw StubError(400, "请输入动态内容")
            val id = server.newId("moment")
            // The reply stand-in: the character of the user's chat (else the first seeded one) answers.
            val role = server.chats.values.firstOrNull { it.userId == user.id }?.let { server.roles[it.roleId] }
                ?: server.roles.values.filter { it.ownerId == null }.minBy { it.id }
            val comment = mapOf(
                "moment_id" to id, "author_name" to role.name,
                "content" to "看到你写的「${content.take(16)}」，${role.name}一直在这儿陪着你。"
            )
            val moment = mapOf(
                "id" to id, "author_type" to "user", "author_id" to user.id, "author_name" to user.nickname,
                "content" to content, "comments" to listOf(comment), "user_id" to user.id
            )
            moments.add(0, moment)
            server.ok(moment)
        }
        // Registered before /api/moments/{momentId}, which would match it too.
        server.route("GET", "/api/moments/notifications") { call ->
            server.ok(moments.filter { it["user_id"] == call.requireUser().id }.flatMap { it["comments"] as List<*> })
        }
        server.route("GET", "/api/moments/{momentId}") { call ->
            server.ok(visible(call.requireUser()).firstOrNull { it["id"] == call.param("momentId") } ?: throw StubError(404, "动态不存在"))
        }
        server.route("GET", "/api/characters/{characterId}/moments") { call ->
            call.requireUser()
            server.ok(moments.filter { it["author_type"] == "character" && it["author_id"] == call.param("characterId") })
        }
    }
}
