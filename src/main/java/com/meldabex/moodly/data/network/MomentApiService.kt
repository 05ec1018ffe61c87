package com.meldabex.moodly.data.network

import com.meldabex.moodly.data.model.CreateMomentRequest
import com.meldabex.moodly.data.model.Moment
import com.meldabex.moodly.data.model.MomentNotification
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/** The moments feed, posting, a moment's detail, the user's notifications and a character's posts. */
interface MomentApiService {
    @GET("api/moments")
    suspend fun getMoments(): List<Moment>

    @POST("api/moments")
    suspend fun createMoment(@Body request: CreateMomentRequest): Moment

    @GET("api/moments/{momentId}")
    suspend fun getMoment(@Path("momentId") momentId: String): Moment

    @GET("api/moments/notifications")
    suspend fun getNotifications(): List<MomentNotification>

    @GET("api/characters/{characterId}/moments")
    suspend fun getCharacterMoments(@Path("characterId") characterId: String): List<Moment>
}
