/*
 * Holds a registration outcome; the defaults mean verification is still pending and no account
 * exists yet.
 */
package com.example.data.model

data class RegisterResult(
    val requiresVerification: Boolean = true,
    val accountCreated: Boolean = false,
    val message: String? = null,
    val email: String? = null,
    val otpExpiresIn: Int? = null,
    val resendAvailableIn: Int? = null
)
