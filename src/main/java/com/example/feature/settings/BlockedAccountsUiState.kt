/*
 * Holds the screen state for blocked accounts: the list, a loading flag, user IDs being unblocked,
 * and optional error and success messages.
 */
package com.example.feature.settings

import com.example.data.model.BlockedUserItem

data class BlockedAccountsUiState(
    val blockedUsers: List<BlockedUserItem> = emptyList(),
    val isLoading: Boolean = false,
    val unblockingUserIds: Set<Long> = emptySet(),
    val errorMessage: String? = null,
    val successMessage: String? = null
)
