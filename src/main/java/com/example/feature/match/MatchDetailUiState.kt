/*
 * Holds what the match detail screen shows; it starts in a loading state with no data.
 */
package com.example.feature.match

import com.example.data.model.MatchItem
import com.example.data.model.User

data class MatchDetailUiState(
    val isLoading: Boolean = true,
    val match: MatchItem? = null,
    val currentUser: User? = null,
    val errorMessage: String? = null
)
