/*
 * Holds an OTP verification outcome: success defaults to true and the message is optional.
 */
package com.example.data.model

data class CollegeOtpVerifyResult(
    val message: String? = null,
    val success: Boolean = true
)
