/*
 * Retrofit calls for the candy and membership features, each a suspend function that returns the
 * parsed body or throws. The candy package, voice-card package and membership plan lists share one
 * response type. Candy and membership orders share OrderRequest and OrderResponse and differ only
 * in path.
 */
package com.meldabex.moodly.data.network

import com.meldabex.moodly.data.model.CandyBalanceResponse
import com.meldabex.moodly.data.model.CandyPackagesResponse
import com.meldabex.moodly.data.model.CandyRewardResponse
import com.meldabex.moodly.data.model.CandyTransactionListResponse
import com.meldabex.moodly.data.model.InviteCode
import com.meldabex.moodly.data.model.OrderRequest
import com.meldabex.moodly.data.model.OrderResponse
import com.meldabex.moodly.data.model.RewardedAdActivity
import com.meldabex.moodly.data.model.TaskListResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** The candy ledger, orders, check-in, tasks, invite codes, the rewarded-ad config and membership plans. */
interface CandyApiService {
    @GET("api/candy/balance")
    suspend fun getBalance(): CandyBalanceResponse

    @GET("api/candy/packages")
    suspend fun getPackages(): CandyPackagesResponse

    @GET("api/candy/voice-card-packages")
    suspend fun getVoiceCardPackages(): CandyPackagesResponse

    @GET("api/membership/plans")
    suspend fun getMembershipPlans(): CandyPackagesResponse

    @POST("api/candy/orders")
    suspend fun createOrder(@Body body: OrderRequest): OrderResponse

    @POST("api/membership/orders")
    suspend fun createMembershipOrder(@Body body: OrderRequest): OrderResponse

    /**
     * The page number goes in the URL as ?page=N, so page 2 sends page=2.
     */
    @GET("api/candy/transactions")
    suspend fun getTransactions(@Query("page") page: Int): CandyTransactionListResponse

    @GET("api/check-in/status")
    suspend fun getCheckInStatus(): CandyRewardResponse

    /**
     * Check-in and task claim both answer with the reward and the resulting balance, so a caller
     * can show the new balance without calling getBalance again.
     */
    @POST("api/check-in")
    suspend fun checkIn(): CandyRewardResponse

    @GET("api/tasks")
    suspend fun getTasks(): TaskListResponse

    /**
     * Retrofit substitutes taskId into the path and URL-encodes it.
     */
    @POST("api/tasks/{taskId}/claim")
    suspend fun claimTask(@Path("taskId") taskId: String): CandyRewardResponse

    @GET("api/invite-code")
    suspend fun getInviteCode(): InviteCode

    /**
     * The body and the answer share InviteCode; the answer's boundCode may be null.
     */
    @POST("api/invite-code/bind")
    suspend fun bindInviteCode(@Body body: InviteCode): InviteCode

    /**
     * A GET that only reads the rewarded-ad switch and placement; RewardedAdActivity defaults
     * featureEnabled to false.
     */
    @GET("api/rewarded-ad/config")
    suspend fun getRewardedAdConfig(): RewardedAdActivity
}
