/*
 * Handles a feed refresh: Loading sets isRefreshing, Success replaces the whole post list and the
 * feed cursor with the returned page, and Error only stops the refresh and shows a message.
 */
package com.example.feature.home

import com.example.data.model.FeedResult
import com.example.data.model.NetworkResult
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class RefreshFeedCollector(
    private val viewModel: HomeFeedViewModel
) : FlowCollector<NetworkResult<FeedResult>> {
    override suspend fun emit(refreshResult: NetworkResult<FeedResult>) {
        when (refreshResult) {
            is NetworkResult.Loading -> viewModel._uiState.update {
                it.copy(isRefreshing = true)
            }
            is NetworkResult.Success -> viewModel._uiState.update {
                // The list is replaced, not merged, and any post with id 0 is dropped; for
                // example, ids 5, 0, 3 leave posts 5 and 3. Missing pagination gives hasMore false
                // and a null nextBeforeId.
                it.copy(
                    isRefreshing = false,
                    posts = refreshResult.data.posts.filter { p -> p.id != 0L },
                    hasMore = refreshResult.data.pagination?.hasMore ?: false,
                    nextBeforeId = refreshResult.data.pagination?.nextBeforeId,
                    errorMessage = null
                )
            }
            is NetworkResult.Error -> viewModel._uiState.update {
                // Errors go to snackbarMessage, not errorMessage, and existing posts are kept.
                it.copy(
                    isRefreshing = false,
                    snackbarMessage = refreshResult.userMessage
                )
            }
            is NetworkResult.Idle -> Unit
        }
    }
}
