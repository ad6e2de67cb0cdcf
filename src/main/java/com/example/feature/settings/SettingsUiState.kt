/*
 * Immutable snapshot of the settings screen, replaced whole by copy whenever any field changes.
 */
package com.example.feature.settings

import com.example.data.model.User

data class SettingsUiState(
    val user: User? = null,
    val isLoading: Boolean = false,
    val isTogglingDiscoverable: Boolean = false,
    val isLoggingOut: Boolean = false,
    val errorMessage: String? = null,
    val successMessage: String? = null,
)
