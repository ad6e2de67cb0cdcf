/*
 * Outcome of an OTP check. Every field has a default, so a partial response still builds.
 */
package com.example.data.model

data class VerifyOtpResult(
    val accountCreated: Boolean = false,
    val message: String? = null,
    val token: String? = null,
    val user: User? = null
)
