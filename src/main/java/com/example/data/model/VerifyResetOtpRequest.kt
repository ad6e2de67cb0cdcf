/*
 * Request body for a reset OTP check. Only reset_token and otp are required, and token, email and
 * login default to null.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VerifyResetOtpRequest(
    val reset_token: String,
    val otp: String,
    val token: String? = null,
    val email: String? = null,
    val login: String? = null
)
