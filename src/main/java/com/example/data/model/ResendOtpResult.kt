/*
 * Holds an OTP resend result; each field is nullable and defaults to null.
 */
package com.example.data.model

data class ResendOtpResult(
    val message: String? = null,
    val otpExpiresIn: Int? = null,
    val resendAvailableIn: Int? = null
)
