/*
 * Wraps the moment endpoints of HomeApiService in resourceOf, so each call answers a Resource
 * instead of throwing. Nothing is cached, so every call goes to the server.
 */
package com.meldabex.moodly.data.repository

import com.meldabex.moodly.core.Resource
import com.meldabex.moodly.data.model.Moment
import com.meldabex.moodly.data.model.MomentComment
import com.meldabex.moodly.data.network.HomeApiService
import javax.inject.Inject
import javax.inject.Singleton

/** The moments feed, posting, a moment, the notifications and a character's posts. */
@Singleton
class MomentRepository @Inject constructor(private val api: HomeApiService) {
    suspend fun getMoments(): Resource<List<Moment>> = resourceOf { api.getMoments() }

    /**
     * The body holds only "content", and the server answers the created moment.
     */
    suspend fun createMoment(content: String): Resource<Moment> = resourceOf { api.createMoment(mapOf("content" to content)) }

    suspend fun getMoment(momentId: String): Resource<Moment> = resourceOf { api.getMoment(momentId) }

    /**
     * Notifications arrive as MomentComment items.
     */
    suspend fun getNotifications(): Resource<List<MomentComment>> = resourceOf { api.getMomentNotifications() }

    suspend fun getCharacterMoments(characterId: String): Resource<List<Moment>> =
        resourceOf { api.getCharacterMoments(characterId) }
}
