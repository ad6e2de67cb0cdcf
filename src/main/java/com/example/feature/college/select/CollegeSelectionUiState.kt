package com.example.feature.college.select

import com.example.data.model.College

data class CollegeSelectionUiState(
    val isLoading: Boolean = true,
    val isSelecting: Boolean = false,
    val colleges: List<College> = emptyList(),
    val searchQuery: String = "",
    val errorMessage: String? = null,
    val selectedCollegeForConfirmation: College? = null,
    val selectSuccess: Boolean = false
) {
    /**
     * Colleges matching the current [searchQuery] by name, short name, city,
     * state or email domain. A blank query returns everything.
     */
    val filteredColleges: List<College>
        get() = if (searchQuery.isBlank()) colleges
        else {
            // Trimmed and lowercased once, so " MIT " matches "mit"; each field is lowercased too,
            // which makes the match case-insensitive.
            val query = searchQuery.trim().lowercase()
            // A null field never matches, because the safe call yields null rather than true.
            colleges.filter { college ->
                listOf(college.name, college.shortName, college.city, college.state, college.emailDomain)
                    .any { field -> field?.lowercase()?.contains(query) == true }
            }
        }
}
