package com.example.data.model

import com.squareup.moshi.JsonClass

/**
 * Body of auth/resend-registration-otp.php: {"email": "..."}.
 */
@JsonClass(generateAdapter = true)
data class ResendRegistrationOtpRequest(
    val email: String
)
