package com.meldabex.moodly.data.model

import com.google.gson.annotations.SerializedName

/** A post of the moments feed, by a character or by the user ("character" or "user"), with its comments. */
data class Moment(
    val id: String = "",
    @SerializedName("author_type") val authorType: String = "",
    @SerializedName("author_id") val authorId: String = "",
    @SerializedName("author_name") val authorName: String = "",
    val content: String = "",
    val comments: List<MomentComment> = emptyList()
)

/** A character's comment on a moment; the notifications are those on the user's moments. */
data class MomentComment(
    @SerializedName("moment_id") val momentId: String = "",
    @SerializedName("author_name") val authorName: String = "",
    val content: String = ""
)
