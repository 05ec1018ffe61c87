package com.meldabex.moodly.data.model

import com.google.gson.annotations.SerializedName

/** A post of the moments feed, by a character or by a user, with its comments. */
data class Moment(
    val id: String = "",
    /** "character" or "user". */
    @SerializedName("author_type") val authorType: String = "",
    @SerializedName("author_id") val authorId: String = "",
    @SerializedName("author_name") val authorName: String = "",
    val content: String = "",
    @SerializedName("created_at") val createdAt: Long = 0,
    val comments: List<MomentComment> = emptyList()
)

data class MomentComment(
    val id: String = "",
    @SerializedName("author_id") val authorId: String = "",
    @SerializedName("author_name") val authorName: String = "",
    val content: String = "",
    @SerializedName("created_at") val createdAt: Long = 0
)

/** A character's answer to one of the user's moments. */
data class MomentNotification(
    val id: String = "",
    @SerializedName("moment_id") val momentId: String = "",
    @SerializedName("character_id") val characterId: String = "",
    @SerializedName("character_name") val characterName: String = "",
    val content: String = "",
    @SerializedName("created_at") val createdAt: Long = 0
)

data class CreateMomentRequest(val content: String)
