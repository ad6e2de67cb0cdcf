package com.example.feature.crush

import com.example.data.model.MatchItem

/**
 * Data class UI state immutable untuk layar Crush.
 */
data class CrushUiState(
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val matches: List<MatchItem> = emptyList(),
    val errorMessage: String? = null,
    val snackbarMessage: String? = null,
)
