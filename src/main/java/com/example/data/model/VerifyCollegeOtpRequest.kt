/*
 * Request body holding a one-time code, serialized by a Moshi-generated adapter.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VerifyCollegeOtpRequest(
    val otp: String
)
