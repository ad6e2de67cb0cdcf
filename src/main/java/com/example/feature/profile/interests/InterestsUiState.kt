/*
 * Immutable snapshot of the interests screen, holding the loaded list, the chosen ids and the
 * selection bounds, with flags derived from those fields on every read.
 */
package com.example.feature.profile.interests

import com.example.data.model.Interest

data class InterestsUiState(
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
    val interests: List<Interest> = emptyList(),
    val selectedIds: Set<Long> = emptySet(),
    val minimumRequired: Int = 3,
    val maximumAllowed: Int = 8,
    val errorMessage: String? = null,
    val successMessage: String? = null
) {
    val selectedCount: Int get() = selectedIds.size
    val isMinMet: Boolean get() = selectedCount >= minimumRequired
    /**
     * Uses >= so that, with maximumAllowed 8, the eighth selection already counts as reached and
     * blocks a ninth.
     */
    val isMaxReached: Boolean get() = selectedCount >= maximumAllowed
    /** Whether every condition for the CTA to be enabled is met */
    val canSave: Boolean get() = isMinMet && !isSaving && !isLoading
}
