/*
 * Merges pages of older comments into the shared HomeFeedViewModel UI state. Loading raises
 * isLoadingMoreComments. Success appends the page to commentsList and takes the new cursor and
 * hasMore flag from the response, and with no pagination it stops further loads.
 */
package com.example.feature.home

import com.example.data.model.NetworkResult
import com.example.data.model.PostCommentsResponse
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class LoadMoreCommentsCollector(
    private val viewModel: HomeFeedViewModel,
) : FlowCollector<NetworkResult<PostCommentsResponse>> {
    override suspend fun emit(result: NetworkResult<PostCommentsResponse>) {
        when (result) {
            is NetworkResult.Loading -> {
                viewModel._uiState.update { it.copy(isLoadingMoreComments = true) }
            }
            is NetworkResult.Success -> {
                val response = result.data
                // distinctBy keeps the first occurrence, so a comment already in the list keeps
                // its place and its old copy. For example, existing 5, 4 plus a page of 4, 3 gives
                // 5, 4, 3.
                viewModel._uiState.update { state ->
                    val merged =
                        state.commentsList
                            .plus(response.comments)
                            .distinctBy { it.id }
                    state.copy(
                        commentsList = merged,
                        hasMoreComments = response.pagination?.hasMore ?: false,
                        nextCommentsBeforeId = response.pagination?.nextBeforeId,
                        isLoadingMoreComments = false,
                    )
                }
            }
            is NetworkResult.Error -> {
                // On error the cursor and hasMoreComments stay unchanged, so a retry asks for the
                // same page. No message is shown.
                viewModel._uiState.update { it.copy(isLoadingMoreComments = false) }
            }
            NetworkResult.Idle -> Unit
        }
    }
}
