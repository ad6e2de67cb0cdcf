/*
 * Carries an optional message and email domain, plus a retry delay that defaults to 60.
 */
package com.example.data.model

data class CollegeOtpSendResult(
    val message: String? = null,
    val retryAfter: Int = 60,
    val emailDomain: String? = null
)
