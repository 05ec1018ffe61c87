/*
 * One candy ledger entry as Gson maps it: snake_case keys bind through SerializedName, and absent
 * values become empty strings or zero.
 */
package com.meldabex.moodly.data.model

import com.google.gson.annotations.SerializedName

data class CandyTransaction(
    @SerializedName("tx_id") val txId: String = "",
    val type: String = "",
    val label: String = "",
    val amount: Int = 0,
    @SerializedName("balance_after") val balanceAfter: Int = 0,
    @SerializedName("created_at") val createdAt: String = ""
)
