package com.example.feature.auth.register

import com.example.data.model.RegisterResult

/**
 * dateOfBirth is the ISO date sent to the server; selectedDateText is the same date as shown on
 * screen. registerResult is a one-shot event, cleared by resetSuccessEvent.
 */
data class RegistrationUiState(
    val name: String = "",
    val username: String = "",
    val email: String = "",
    val dateOfBirth: String = "",
    val selectedDateText: String = "",
    val password: String = "",
    val confirmPassword: String = "",
    val nameError: String? = null,
    val usernameError: String? = null,
    val emailError: String? = null,
    val dobError: String? = null,
    val passwordError: String? = null,
    val confirmPasswordError: String? = null,
    val generalError: String? = null,
    val isLoading: Boolean = false,
    val registerResult: RegisterResult? = null
)
