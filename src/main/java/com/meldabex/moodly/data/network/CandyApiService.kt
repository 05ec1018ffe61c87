package com.meldabex.moodly.data.network

import com.meldabex.moodly.data.model.BindInviteCodeRequest
import com.meldabex.moodly.data.model.CandyBalanceResponse
import com.meldabex.moodly.data.model.CandyOrderRequest
import com.meldabex.moodly.data.model.CandyOrderResponse
import com.meldabex.moodly.data.model.CandyPackagesResponse
import com.meldabex.moodly.data.model.CandyTransactionListResponse
import com.meldabex.moodly.data.model.CheckInResponse
import com.meldabex.moodly.data.model.CheckInStatusResponse
import com.meldabex.moodly.data.model.InviteCodeResponse
import com.meldabex.moodly.data.model.RewardedAdActivity
import com.meldabex.moodly.data.model.TaskClaimResponse
import com.meldabex.moodly.data.model.TaskListResponse
import com.meldabex.moodly.data.model.VoiceCardPackagesResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** The candy ledger, top-up orders, check-in, tasks, invite codes and the rewarded-ad config. */
interface CandyApiService {
    @GET("api/candy/balance")
    suspend fun getBalance(): CandyBalanceResponse

    @GET("api/candy/packages")
    suspend fun getPackages(): CandyPackagesResponse

    @GET("api/candy/voice-card-packages")
    suspend fun getVoiceCardPackages(): VoiceCardPackagesResponse

    @POST("api/candy/orders")
    suspend fun createOrder(@Body body: CandyOrderRequest): CandyOrderResponse

    @GET("api/candy/transactions")
    suspend fun getTransactions(
        @Query("page") page: Int,
        @Query("page_size") pageSize: Int
    ): CandyTransactionListResponse

    @GET("api/check-in/status")
    suspend fun getCheckInStatus(): CheckInStatusResponse

    @POST("api/check-in")
    suspend fun checkIn(): CheckInResponse

    @GET("api/tasks")
    suspend fun getTasks(): TaskListResponse

    @POST("api/tasks/{taskId}/claim")
    suspend fun claimTask(@Path("taskId") taskId: String): TaskClaimResponse

    @GET("api/invite-code")
    suspend fun getInviteCode(): InviteCodeResponse

    @POST("api/invite-code/bind")
    suspend fun bindInviteCode(@Body body: BindInviteCodeRequest): InviteCodeResponse

    @GET("api/rewarded-ad/config")
    suspend fun getRewardedAdConfig(): RewardedAdActivity
}
