package com.meldabex.moodly.data.network

import com.google.gson.annotations.SerializedName
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/** Uploads for the H5 bridge and the avatar set from an uploaded image. */
interface H5ApiService {
    /** Stores an image picked for an H5 page (part "file") and gives the URL it is served from. */
    @Multipart
    @POST("api/h5/upload-image")
    suspend fun uploadImage(@Part file: MultipartBody.Part): H5UploadImageResponse

    /** Sets the signed-in user's avatar to an uploaded image: body {"avatar_url": url}. */
    @POST("api/user/avatar")
    suspend fun updateAvatar(@Body body: Map<String, String>)
}

data class H5UploadImageResponse(
    @SerializedName("url") val url: String?
)
