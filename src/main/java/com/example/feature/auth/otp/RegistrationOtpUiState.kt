package com.example.feature.auth.otp

/**
 * countdown is the seconds left before resend is allowed; destination is a one-shot route,
 * cleared by resetDestination, and message a one-shot notice, cleared by dismissInfo.
 */
data class RegistrationOtpUiState(
    val email: String = "",
    val otp: String = "",
    val countdown: Int = 0,
    val isResendEnabled: Boolean = false,
    val isResending: Boolean = false,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val message: String? = null,
    val destination: String? = null
)
