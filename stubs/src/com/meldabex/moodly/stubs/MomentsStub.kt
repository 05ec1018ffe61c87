// Stand-in for the backend's moments part: the feed, posting, and a character's answer to a user's post.
package com.meldabex.moodly.stubs

import com.google.gson.JsonParser
import java.util.concurrent.CopyOnWriteArrayList

object MomentsStub : StubModule {
    private class StubMoment(
        val id: String,
        val authorType: String,
        val authorId: String,
        val content: String,
        val createdAt: Long,
        val comments: MutableList<Map<String, Any?>> = CopyOnWriteArrayList()
    )

    override fun register(server: StubServer) {
        // Kept per server: the seeded characters' posts, then what users post.
        val moments = CopyOnWriteArrayList<StubMoment>()
        val notifications = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()
        val seed = server.seedFile("moments.json")
        if (seed.exists()) {
            JsonParser.parseString(seed.readText()).asJsonArray.forEach { element ->
                val o = element.asJsonObject
                moments += StubMoment(
                    o["id"].asString, "character", o["character_id"].asString, o["content"].asString, o["created_at"].asLong
                )
            }
        }

        fun json(moment: StubMoment): Map<String, Any?> = mapOf(
            "id" to moment.id, "author_type" to moment.authorType, "author_id" to moment.authorId,
            "author_name" to if (moment.authorType == "character") {
                server.roles[moment.authorId]?.name.orEmpty()
            } else {
                server.users[moment.authorId]?.nickname.orEmpty()
            },
            "content" to moment.content, "created_at" to moment.createdAt, "comments" to moment.comments
        )

        // A user sees the characters' posts and their own.
        fun visible(moment: StubMoment, user: StubUser) = moment.authorType == "character" || moment.authorId == user.id

        server.route("GET", "/api/moments") { call ->
            val user = call.requireUser()
            server.ok(moments.filter { visible(it, user) }.sortedByDescending { it.createdAt }.map(::json))
        }
        server.route("POST", "/api/moments") { call ->
            val user = call.requireUser()
            val content = call.json()["content"]?.takeIf { !it.isJsonNull }?.asString?.trim().orEmpty()
            if (content.isEmpty()) throw StubError(400, "请输入动态内容")
            val now = System.currentTimeMillis()
            val moment = StubMoment(server.newId("moment"), "user", user.id, content, now)
            // The character of the user's latest chat answers (the first seeded one when there is none).
            val role = server.chats.values.filter { it.userId == user.id }
                .maxByOrNull { (it.messages.lastOrNull()?.get("created_at") as? Number)?.toLong() ?: 0L }
                ?.let { server.roles[it.roleId] }
                ?: server.roles.values.filter { it.ownerId == null }.minByOrNull { it.id }
            if (role != null) {
                val comment = mapOf(
                    "id" to server.newId("comment"), "author_id" to role.id, "author_name" to role.name,
                    "content" to characterComment(role, content), "created_at" to now
                )
                moment.comments += comment
                notifications += user.id to mapOf(
                    "id" to server.newId("notice"), "moment_id" to moment.id, "character_id" to role.id,
                    "character_name" to role.name, "content" to comment["content"], "created_at" to now
                )
            }
            moments += moment
            server.ok(json(moment))
        }
        // Registered before /api/moments/{momentId}, which would match it too.
        server.route("GET", "/api/moments/notifications") { call ->
            val user = call.requireUser()
            server.ok(notifications.filter { it.first == user.id }.map { it.second }.reversed())
        }
        server.route("GET", "/api/moments/{momentId}") { call ->
            val user = call.requireUser()
            val moment = moments.firstOrNull { it.id == call.param("momentId") && visible(it, user) }
                ?: throw StubError(404, "动态不存在")
            server.ok(json(moment))
        }
        server.route("GET", "/api/characters/{characterId}/moments") { call ->
            call.requireUser()
            val characterId = call.param("characterId")
            server.ok(
                moments.filter { it.authorType == "character" && it.authorId == characterId }
                    .sortedByDescending { it.createdAt }.map(::json)
            )
        }
    }

    /** The reply stand-in: the character's comment, computed from the post's text. */
    private fun characterComment(role: StubRole, text: String): String {
        val gist = if (text.length > 16) text.take(16) + "…" else text
        return if (text.contains('?') || text.contains('？')) {
            "「$gist」……这个问题我也想了想，下次聊天慢慢告诉你。"
        } else {
            "看到你写的「$gist」，${role.name}一直在这儿陪着你。"
        }
    }
}
