/*
 * Saved posts screen state: loaded posts, load flag, last error, and ids with an unsave in flight.
 */
package com.example.feature.settings

import com.example.data.model.PostItem

data class SavedPostsUiState(
    val posts: List<PostItem> = emptyList(),
    val isLoading: Boolean = false,
    val unsavingPostIds: Set<Long> = emptySet(),
    val errorMessage: String? = null
)
