/*
 * Gson-mapped page of candy transactions with total count and balance; absent paging fields
 * default to page 1 of size 20.
 */
package com.meldabex.moodly.data.model

import com.google.gson.annotations.SerializedName

data class CandyTransactionListResponse(
    val total: Int = 0,
    val page: Int = 1,
    @SerializedName("page_size") val pageSize: Int = 20,
    val balance: Int = 0,
    val list: List<CandyTransaction> = emptyList()
)
