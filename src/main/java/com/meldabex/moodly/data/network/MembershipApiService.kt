package com.meldabex.moodly.data.network

import com.meldabex.moodly.data.model.MembershipOrderRequest
import com.meldabex.moodly.data.model.MembershipOrderResponse
import com.meldabex.moodly.data.model.MembershipPlansResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface MembershipApiService {
    @GET("api/membership/plans")
    suspend fun getPlans(): MembershipPlansResponse

    @POST("api/membership/orders")
    suspend fun createOrder(@Body body: MembershipOrderRequest): MembershipOrderResponse
}
