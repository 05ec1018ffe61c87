package com.meldabex.moodly.data.network

import com.meldabex.moodly.data.model.ChatItem
import com.meldabex.moodly.data.model.CreateRoleRequest
import com.meldabex.moodly.data.model.CreateRoleResponse
import com.meldabex.moodly.data.model.RoleItem
import com.meldabex.moodly.data.model.UpdateRoleRequest
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/** The characters (roles): list, profile, starting a chat, and the user's own roles. */
interface RoleApiService {
    @GET("api/roles")
    suspend fun getRoles(): List<RoleItem>

    @GET("api/roles/{roleId}")
    suspend fun getRole(@Path("roleId") roleId: String): RoleItem

    /** Starts the user's chat with the role, or gives the one that exists. */
    @POST("api/roles/{roleId}/chat")
    suspend fun startChat(@Path("roleId") roleId: String): ChatItem

    @POST("api/roles")
    suspend fun createRole(@Body request: CreateRoleRequest): CreateRoleResponse

    @PUT("api/roles/{roleId}")
    suspend fun updateRole(@Path("roleId") roleId: String, @Body request: UpdateRoleRequest): RoleItem
}
