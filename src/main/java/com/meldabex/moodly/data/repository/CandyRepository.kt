/*
 * Turns the candy and task-center endpoints into Resource results and keeps the last loaded
 * membership plans in a state flow. Both repositories share one CandyApiService and this file's
 * apiCall wrapper, which turns any Exception into an error Resource with the user-facing message.
 */
package com.meldabex.moodly.data.repository

import com.meldabex.moodly.core.Resource
import com.meldabex.moodly.data.model.CandyPackage
import com.meldabex.moodly.data.model.InviteCode
import com.meldabex.moodly.data.model.OrderRequest
import com.meldabex.moodly.data.network.CandyApiService
import com.meldabex.moodly.data.network.toUserFacingMessage
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow

private suspend fun <T> apiCall(block: suspend () -> T): Resource<T> = try {
    Resource.success(block())
} catch (e: Exception) {
    Resource.error(throwable = e, message = e.toUserFacingMessage())
}

/** The candy ledger, packages, orders (created unpaid) and membership plans on the server. */
@Singleton
class CandyRepository @Inject constructor(private val api: CandyApiService) {
    /** The last membership plans loaded, so a screen opened after a preload shows them at once. */
    val membershipPlans = MutableStateFlow<List<CandyPackage>>(emptyList())

    suspend fun getBalance() = apiCall { api.getBalance() }

    suspend fun getPackages() = apiCall { api.getPackages() }

    /**
     * Unwraps the answer's envelope, so callers get the package list directly.
     */
    suspend fun getVoiceCardPackages() = apiCall { api.getVoiceCardPackages().packages }

    /**
     * Only a successful load replaces membershipPlans. On failure the flow keeps its previous
     * list, which starts out empty.
     */
    suspend fun loadMembershipPlans() = apiCall { api.getMembershipPlans().packages.also { membershipPlans.value = it } }

    suspend fun createOrder(packageId: String, payMethod: String, source: String, membership: Boolean = false) = apiCall {
        val request = OrderRequest(packageId, payMethod, source)
        // Both order kinds take the same request; the flag only picks the endpoint, and it
        // defaults to a plain candy order.
        if (membership) api.createMembershipOrder(request) else api.createOrder(request)
    }

    /**
     * The page number is passed through unchanged; this repository keeps no paging state.
     */
    suspend fun getTransactions(page: Int) = apiCall { api.getTransactions(page) }
}

/** Ways to earn candy: daily check-in, tasks, the invite code and the rewarded-ad config. */
@Singleton
class TaskCenterRepository @Inject constructor(private val api: CandyApiService) {
    suspend fun getCheckInStatus() = apiCall { api.getCheckInStatus() }

    suspend fun checkIn() = apiCall { api.checkIn() }

    suspend fun getTasks() = apiCall { api.getTasks() }

    suspend fun claimTask(taskId: String) = apiCall { api.claimTask(taskId) }

    suspend fun getInviteCode() = apiCall { api.getInviteCode() }

    suspend fun bindInviteCode(code: String) = apiCall { api.bindInviteCode(InviteCode(code)) }

    suspend fun getRewardedAdConfig() = apiCall { api.getRewardedAdConfig() }
}
