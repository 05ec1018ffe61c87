package com.meldabex.moodly.data.model

import com.google.gson.annotations.SerializedName

data class SendSmsCodeRequest(val phone: String)

data class PhoneLoginRequest(val phone: String, val code: String)

/** Answer of a successful log-in: the session token and the signed-in user. */
data class LoginResponse(
    val token: String = "",
    val user: User? = null
)

data class RealNameAuthRequest(
    val name: String,
    @SerializedName("id_number") val idNumber: String
)
