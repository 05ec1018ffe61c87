package com.meldabex.moodly.data.repository

import com.meldabex.moodly.core.Resource
import com.meldabex.moodly.data.model.CreateMomentRequest
import com.meldabex.moodly.data.model.Moment
import com.meldabex.moodly.data.model.MomentNotification
import com.meldabex.moodly.data.network.MomentApiService
import com.meldabex.moodly.data.network.toUserFacingMessage
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton

/** The moments feed, posting, details, notifications and a character's posts. */
@Singleton
class MomentRepository @Inject constructor(
    private val momentApiService: MomentApiService
) {
    suspend fun getMoments(): Resource<List<Moment>> = request { momentApiService.getMoments() }

    suspend fun createMoment(content: String): Resource<Moment> =
        request { momentApiService.createMoment(CreateMomentRequest(content)) }

    suspend fun getMoment(momentId: String): Resource<Moment> = request { momentApiService.getMoment(momentId) }

    suspend fun getNotifications(): Resource<List<MomentNotification>> = request { momentApiService.getNotifications() }

    suspend fun getCharacterMoments(characterId: String): Resource<List<Moment>> =
        request { momentApiService.getCharacterMoments(characterId) }

    private suspend fun <T> request(block: suspend () -> T): Resource<T> = try {
        Resource.success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Resource.error(throwable = e, message = e.toUserFacingMessage())
    }
}
