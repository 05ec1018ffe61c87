package com.meldabex.moodly.data.repository

import com.meldabex.moodly.core.Resource
import com.meldabex.moodly.data.model.MembershipOrderRequest
import com.meldabex.moodly.data.model.MembershipOrderResponse
import com.meldabex.moodly.data.model.MembershipPlan
import com.meldabex.moodly.data.network.MembershipApiService
import com.meldabex.moodly.data.network.toUserFacingMessage
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Membership plans and orders. The last plans loaded are kept, so a screen opened after a preload
 * shows them at once.
 */
@Singleton
class MembershipRepository @Inject constructor(
    private val api: MembershipApiService
) {
    private val _plans = MutableStateFlow<List<MembershipPlan>>(emptyList())
    val plans: StateFlow<List<MembershipPlan>> = _plans.asStateFlow()

    suspend fun loadPlans(): Resource<List<MembershipPlan>> = try {
        val plans = api.getPlans().plans
        _plans.value = plans
        Resource.success(plans)
    } catch (e: Exception) {
        Resource.error(throwable = e, message = e.toUserFacingMessage())
    }

    /** Creates an order on the server; it stays unpaid until the payment completes. */
    suspend fun createOrder(planId: String, payMethod: String, source: String): Resource<MembershipOrderResponse> = try {
        Resource.success(api.createOrder(MembershipOrderRequest(planId = planId, payMethod = payMethod, source = source)))
    } catch (e: Exception) {
        Resource.error(throwable = e, message = e.toUserFacingMessage())
    }
}
