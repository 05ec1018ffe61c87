package com.meldabex.moodly.data.repository

import com.meldabex.moodly.core.Resource
import com.meldabex.moodly.data.model.CreateRoleRequest
import com.meldabex.moodly.data.model.CreateRoleResponse
import com.meldabex.moodly.data.model.RoleItem
import com.meldabex.moodly.data.model.UpdateRoleRequest
import com.meldabex.moodly.data.network.RoleApiService
import com.meldabex.moodly.data.network.toUserFacingMessage
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton

/** The characters, and the roles the user creates and edits. */
@Singleton
class RoleRepository @Inject constructor(
    private val roleApiService: RoleApiService
) {
    suspend fun getRoles(): Resource<List<RoleItem>> = request { roleApiService.getRoles() }

    suspend fun getRole(roleId: String): Resource<RoleItem> = request { roleApiService.getRole(roleId) }

    /** Creates the role and its chat. */
    suspend fun createRole(name: String, persona: String, voiceId: String?): Resource<CreateRoleResponse> =
        request { roleApiService.createRole(CreateRoleRequest(name, persona, voiceId)) }

    suspend fun updateRole(roleId: String, name: String, persona: String, voiceId: String?): Resource<RoleItem> =
        request { roleApiService.updateRole(roleId, UpdateRoleRequest(name, persona, voiceId)) }

    private suspend fun <T> request(block: suspend () -> T): Resource<T> = try {
        Resource.success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Resource.error(throwable = e, message = e.toUserFacingMessage())
    }
}
