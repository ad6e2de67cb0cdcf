package com.example.feature.settings

/**
 * isDeleted turns true once the server has deleted the account; the screen then logs out.
 */
data class DeleteAccountUiState(
    val password: String = "",
    val confirmationText: String = "",
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val isDeleted: Boolean = false
)
