/*
 * Appends the next page of the home feed to the shared HomeFeedViewModel state. Loading sets
 * isLoadingMore. Success appends only unseen posts and replaces hasMore and nextBeforeId with the
 * page's values. Error clears the flag and shows the message as a snackbar, leaving the cursor
 * unchanged for a retry.
 */
package com.example.feature.home

import com.example.data.model.FeedResult
import com.example.data.model.NetworkResult
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class LoadNextPageCollector(
    private val viewModel: HomeFeedViewModel,
) : FlowCollector<NetworkResult<FeedResult>> {
    override suspend fun emit(result: NetworkResult<FeedResult>) {
        when (result) {
            is NetworkResult.Loading -> {
                viewModel._uiState.update { it.copy(isLoadingMore = true) }
            }
            is NetworkResult.Success -> {
                viewModel._uiState.update { state ->
                    val existingIds = state.posts.map { it.id }.toSet()
                    // Posts already in the feed, and posts with id 0, are skipped. For example, with existing ids 1, 2,
                    // 3 and a fetched page of 3, 4, only 4 is appended.
                    val newItems = result.data.posts.filterNot { it.id in existingIds || it.id == 0L }
                    // With no pagination in the response, hasMore becomes false and the cursor
                    // null, which ends paging.
                    state.copy(
                        posts = state.posts + newItems,
                        hasMore = result.data.pagination?.hasMore ?: false,
                        nextBeforeId = result.data.pagination?.nextBeforeId,
                        isLoadingMore = false,
                    )
                }
            }
            is NetworkResult.Error -> {
                viewModel._uiState.update { it.copy(isLoadingMore = false, snackbarMessage = result.userMessage) }
            }
            NetworkResult.Idle -> Unit
        }
    }
}
