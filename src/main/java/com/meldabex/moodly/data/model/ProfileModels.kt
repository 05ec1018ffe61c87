package com.meldabex.moodly.data.model

import com.google.gson.annotations.SerializedName

/** Whether the signed-in account is bound to a WeChat account. */
data class WeChatBindingStatus(
    val bound: Boolean = false
)

/** The code the user sends to the official account to bind a role's chat there. */
data class WeChatRoleBindingCode(
    val code: String = ""
)

/** A submitted report, with the URLs its screenshots are kept under. */
data class FeedbackSubmitResult(
    val id: String = "",
    val content: String = "",
    val screenshots: List<String> = emptyList(),
    @SerializedName("created_at") val createdAt: Long = 0L
)
