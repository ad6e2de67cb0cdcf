/*
 * Sets the profile's following count to the size of a fetched following list. Non-success results
 * and a null profile leave the state unchanged.
 */
package com.example.feature.profile.publicprofile

import com.example.data.model.FollowUserItem
import com.example.data.model.NetworkResult
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class FetchFollowingCountCollector(
    private val viewModel: PublicProfileViewModel
) : FlowCollector<NetworkResult<List<FollowUserItem>>> {
    override suspend fun emit(res: NetworkResult<List<FollowUserItem>>) {
        if (res is NetworkResult.Success) {
            // An empty list sets the count to 0.
            val count = res.data.size
            viewModel._uiState.update { state ->
                state.copy(
                    profile = state.profile?.copy(followingCount = count)
                )
            }
        }
    }
}
