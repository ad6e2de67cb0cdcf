/*
 * Sets isBlocked from a fetched list of blocked users: it is true when any entry's id equals the
 * target user's id, and non-success results leave the state unchanged.
 */
package com.example.feature.profile.publicprofile

import com.example.data.model.BlockedUserItem
import com.example.data.model.NetworkResult
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class CheckIfUserIsBlockedCollector(
    private val viewModel: PublicProfileViewModel,
    private val targetUserId: Long
) : FlowCollector<NetworkResult<List<BlockedUserItem>>> {
    override suspend fun emit(result: NetworkResult<List<BlockedUserItem>>) {
        if (result is NetworkResult.Success) {
            // An empty list yields false, which clears the flag.
            val isBlocked = result.data.any { it.id == targetUserId }
            viewModel._uiState.update { state ->
                state.copy(isBlocked = isBlocked)
            }
        }
    }
}
