package com.meldabex.moodly.data.repository

import com.meldabex.moodly.core.Resource
import com.meldabex.moodly.data.model.CandyBalanceResponse
import com.meldabex.moodly.data.model.CandyOrderRequest
import com.meldabex.moodly.data.model.CandyOrderResponse
import com.meldabex.moodly.data.model.CandyPackagesResponse
import com.meldabex.moodly.data.model.CandyTransactionListResponse
import com.meldabex.moodly.data.model.VoiceCardPackage
import com.meldabex.moodly.data.network.CandyApiService
import com.meldabex.moodly.data.network.toUserFacingMessage
import javax.inject.Inject
import javax.inject.Singleton

/** The user's candy ledger on the server: balance, packages, top-up orders and transactions. */
@Singleton
class CandyRepository @Inject constructor(
    private val api: CandyApiService
) {
    suspend fun getBalance(): Resource<CandyBalanceResponse> = call { api.getBalance() }

    suspend fun getPackages(): Resource<CandyPackagesResponse> = call { api.getPackages() }

    suspend fun getVoiceCardPackages(): Resource<List<VoiceCardPackage>> =
        call { api.getVoiceCardPackages().packages }

    /** Creates an order on the server; it stays unpaid until the payment completes. */
    suspend fun createOrder(packageId: String, payMethod: String, source: String): Resource<CandyOrderResponse> =
        call { api.createOrder(CandyOrderRequest(packageId = packageId, payMethod = payMethod, source = source)) }

    suspend fun getTransactions(page: Int, pageSize: Int): Resource<CandyTransactionListResponse> =
        call { api.getTransactions(page, pageSize) }

    private suspend fun <T> call(block: suspend () -> T): Resource<T> = try {
        Resource.success(block())
    } catch (e: Exception) {
        Resource.error(throwable = e, message = e.toUserFacingMessage())
    }
}
