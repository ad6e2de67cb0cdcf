package com.example.feature.settings

/**
 * successMessage is set once the server has changed the password; the screen then offers the way
 * back.
 */
data class ChangePasswordUiState(
    val currentPassword: String = "",
    val newPassword: String = "",
    val confirmPassword: String = "",
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val successMessage: String? = null
)
