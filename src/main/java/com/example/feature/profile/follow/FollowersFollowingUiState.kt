/*
 * Holds the follow-list screen state and derives the visible rows by matching loaded users against
 * the search query.
 */
package com.example.feature.profile.follow

import com.example.data.model.FollowListMode
import com.example.data.model.FollowUserItem

data class FollowersFollowingUiState(
    val isLoading: Boolean = false,
    val mode: FollowListMode = FollowListMode.FOLLOWERS,
    val userId: Long = 0L,
    val title: String = "",
    val users: List<FollowUserItem> = emptyList(),
    val searchQuery: String = "",
    val currentUserId: Long = 0L,
    val inFlightUserIds: Set<Long> = emptySet(),
    val errorMessage: String? = null,
    val snackbarMessage: String? = null,
) {
    /**
     * Recomputed on every read from users and searchQuery, so it never goes stale when either
     * changes through copy.
     */
    val filteredUsers: List<FollowUserItem>
        get() {
            // A blank or whitespace-only query shows the full list unchanged.
            if (searchQuery.isBlank()) return users
            // Case-insensitive substring match, so " Ann " becomes "ann" and matches username
            // "joanna"; a null college or course never matches.
            val query = searchQuery.trim().lowercase()
            return users.filter {
                it.name.lowercase().contains(query)
                    || it.username.lowercase().contains(query)
                    || (it.college?.lowercase()?.contains(query) == true)
                    || (it.course?.lowercase()?.contains(query) == true)
            }
        }
}
