package com.example.feature.auth.recovery

/**
 * State shared by the forgot-password steps. resetToken comes from the send step and
 * passwordResetToken from the verify step; navigateToRoute is a one-shot signal cleared by
 * resetDestination.
 */
data class ForgotPasswordUiState(
    val loginInput: String = "",
    val otp: String = "",
    val newPasswordInput: String = "",
    val confirmPasswordInput: String = "",
    val isLoading: Boolean = false,
    val isResending: Boolean = false,
    val errorMessage: String? = null,
    val infoMessage: String? = null,
    val resetToken: String? = null,
    val passwordResetToken: String? = null,
    val maskedEmail: String? = null,
    val resendCooldownSeconds: Int = 0,
    val isResendEnabled: Boolean = false,
    val isSuccess: Boolean = false,
    val navigateToRoute: String? = null
)
