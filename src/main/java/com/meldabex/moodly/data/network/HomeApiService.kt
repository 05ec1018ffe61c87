/*
 * Declares the Retrofit endpoints behind the home screens (chats, roles and moments) and binds one
 * shared implementation of them into the app's singleton graph. Each suspend method maps to one
 * relative path under the Retrofit base URL, and each {…} segment is filled from its @Path
 * argument. The provider turns the interface into a working client, and the repositories call it
 * and wrap its answers.
 */
package com.meldabex.moodly.data.network

import com.meldabex.moodly.data.model.ChatItem
import com.meldabex.moodly.data.model.Moment
import com.meldabex.moodly.data.model.MomentComment
import com.meldabex.moodly.data.model.RoleItem
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/** The chat list, the characters (roles) and the moments. */
interface HomeApiService {
    /**
     * Relative paths have no leading slash, so Retrofit resolves them under the base URL's own
     * path rather than at the host root.
     */
    @GET("api/chats")
    suspend fun getChats(): List<ChatItem>

    @GET("api/chats/{chatId}")
    suspend fun getChat(@Path("chatId") chatId: String): ChatItem

    @GET("api/roles")
    suspend fun getRoles(): List<RoleItem>

    @GET("api/roles/{roleId}")
    suspend fun getRole(@Path("roleId") roleId: String): RoleItem

    /** Starts the user's chat with the role, or gives the one that exists. */
    @POST("api/roles/{roleId}/chat")
    suspend fun startChat(@Path("roleId") roleId: String): ChatItem

    /** Creates the user's own role {name, persona, voice_id}; answers the chat created with it. */
    @POST("api/roles")
    suspend fun createRole(@Body role: Map<String, String?>): ChatItem

    /**
     * Takes the same body keys as createRole, but answers the updated role rather than a chat.
     */
    @PUT("api/roles/{roleId}")
    suspend fun updateRole(@Path("roleId") roleId: String, @Body role: Map<String, String?>): RoleItem

    @GET("api/moments")
    suspend fun getMoments(): List<Moment>

    @POST("api/moments")
    suspend fun createMoment(@Body moment: Map<String, String>): Moment

    @GET("api/moments/{momentId}")
    suspend fun getMoment(@Path("momentId") momentId: String): Moment

    @GET("api/moments/notifications")
    suspend fun getMomentNotifications(): List<MomentComment>

    /**
     * Fetches one character's posts by that character's id, under the characters path rather than
     * the roles path.
     */
    @GET("api/characters/{characterId}/moments")
    suspend fun getCharacterMoments(@Path("characterId") characterId: String): List<Moment>
}

@Module
@InstallIn(SingletonComponent::class)
object HomeApiModule {
    @Provides
    @Singleton
    fun homeApi(retrofit: Retrofit): HomeApiService = retrofit.create(HomeApiService::class.java)
}
