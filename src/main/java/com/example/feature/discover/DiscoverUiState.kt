/*
 * Holds one immutable snapshot of the Discover screen: load and refresh flags, the full and
 * filtered student lists with the search query, the current user, messages, and the ids with
 * pending requests.
 */
package com.example.feature.discover

import com.example.data.model.DiscoverStudent
import com.example.data.model.User

/**
 * Defaults describe the first load: isLoading is true and both lists are empty.
 */
data class DiscoverUiState(
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val students: List<DiscoverStudent> = emptyList(),
    val filteredStudents: List<DiscoverStudent> = emptyList(),
    val searchQuery: String = "",
    val currentUser: User? = null,
    val errorMessage: String? = null,
    val snackbarMessage: String? = null,
    val inFlightFollowIds: Set<Long> = emptySet(),
    val reportingStudent: DiscoverStudent? = null,
    val inFlightReportIds: Set<Long> = emptySet()
)
