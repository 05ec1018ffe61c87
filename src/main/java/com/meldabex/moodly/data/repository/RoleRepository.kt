/*
 * Wraps the role endpoints of HomeApiService in resourceOf and builds the request bodies they
 * expect, so callers pass plain arguments and get a Resource back.
 */
package com.meldabex.moodly.data.repository

import com.meldabex.moodly.core.Resource
import com.meldabex.moodly.data.model.ChatItem
import com.meldabex.moodly.data.model.RoleItem
import com.meldabex.moodly.data.network.HomeApiService
import javax.inject.Inject
import javax.inject.Singleton

/** The characters, and the roles the user creates and edits. */
@Singleton
class RoleRepository @Inject constructor(private val api: HomeApiService) {
    suspend fun getRoles(): Resource<List<RoleItem>> = resourceOf { api.getRoles() }

    suspend fun getRole(roleId: String): Resource<RoleItem> = resourceOf { api.getRole(roleId) }

    /** Creates the role; answers the chat created with it. */
    suspend fun createRole(name: String, persona: String, voiceId: String?): Resource<ChatItem> =
        resourceOf { api.createRole(mapOf("name" to name, "persona" to persona, "voice_id" to voiceId)) }

    /**
     * Sends the same three keys as createRole, but answers the updated role rather than a chat.
     */
    suspend fun updateRole(roleId: String, name: String, persona: String, voiceId: String?): Resource<RoleItem> =
        resourceOf { api.updateRole(roleId, mapOf("name" to name, "persona" to persona, "voice_id" to voiceId)) }
}
