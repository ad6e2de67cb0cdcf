/*
 * Request body carrying one required college email string, with a Moshi adapter.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SendCollegeOtpRequest(
    val college_email: String
)
