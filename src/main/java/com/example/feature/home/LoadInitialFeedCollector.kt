package com.example.feature.home

import com.example.data.model.FeedResult
import com.example.data.model.NetworkResult
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class LoadInitialFeedCollector(
    private val viewModel: HomeFeedViewModel,
) : FlowCollector<NetworkResult<FeedResult>> {
    override suspend fun emit(result: NetworkResult<FeedResult>) {
        when (result) {
            is NetworkResult.Loading -> {
                // Loading leaves posts and isRefreshing untouched, so the current list stays
                // visible.
                viewModel._uiState.update { it.copy(isLoadingInitial = true, errorMessage = null) }
            }
            is NetworkResult.Success -> {
                // Success replaces posts instead of appending and also resets isRefreshing. Posts
                // with id 0 are dropped, since paging and its duplicate check rely on non-zero ids. With
                // no pagination, hasMore is false and the cursor is null, which stops paging.
                viewModel._uiState.update {
                    it.copy(
                        isLoadingInitial = false,
                        isRefreshing = false,
                        errorMessage = null,
                        posts = result.data.posts.filter { p -> p.id != 0L },
                        hasMore = result.data.pagination?.hasMore ?: false,
                        nextBeforeId = result.data.pagination?.nextBeforeId,
                    )
                }
            }
            is NetworkResult.Error -> {
                // On error the existing posts and pagination cursor are kept.
                viewModel._uiState.update {
                    it.copy(isLoadingInitial = false, isRefreshing = false, errorMessage = result.userMessage)
                }
            }
            is NetworkResult.Idle -> Unit
        }
    }
}
