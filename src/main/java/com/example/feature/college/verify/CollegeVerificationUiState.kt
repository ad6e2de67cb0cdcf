package com.example.feature.college.verify

import com.example.data.model.College

/**
 * State of the college email step. [isOtpSent] switches the screen from the email form to code
 * entry; [resendCountdown] counts the seconds left before another code may be requested.
 */
data class CollegeVerificationUiState(
    val collegeEmail: String = "",
    val selectedCollege: College? = null,
    val isOtpSent: Boolean = false,
    val isSendingOtp: Boolean = false,
    val isVerifyingOtp: Boolean = false,
    val resendCountdown: Int = 0,
    val errorMessage: String? = null
)
