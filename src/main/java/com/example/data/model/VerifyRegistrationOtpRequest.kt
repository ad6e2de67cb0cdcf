/*
 * Request body pairing an email with its one-time code for Moshi serialization.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VerifyRegistrationOtpRequest(
    val email: String,
    val otp: String
)
