package com.example.feature.home

import com.example.data.model.NetworkResult
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Handles one delete-post request. It tracks postId in the inFlightDeletePostIds set, so several
 * deletions can be pending at once.
 */
internal class ConfirmDeletePostCollector(
    private val viewModel: HomeFeedViewModel,
    private val postId: Long,
) : FlowCollector<NetworkResult<Unit>> {
    override suspend fun emit(result: NetworkResult<Unit>) {
        when (result) {
            is NetworkResult.Loading -> {
                viewModel._uiState.update { state ->
                    state.copy(
                        inFlightDeletePostIds = state.inFlightDeletePostIds + postId,
                    )
                }
            }
            is NetworkResult.Success -> {
                // On success it clears the in-flight marker, removes the post from the feed and
                // clears activeDeletePost.
                viewModel._uiState.update { state ->
                    state.copy(
                        inFlightDeletePostIds = state.inFlightDeletePostIds - postId,
                        posts = state.posts.filterNot { it.id == postId },
                        snackbarMessage = "Post deleted successfully.",
                        activeDeletePost = null,
                    )
                }
            }
            is NetworkResult.Error -> {
                // On error the post stays in the feed and activeDeletePost is kept. Only the
                // in-flight marker is removed.
                viewModel._uiState.update { state ->
                    state.copy(
                        inFlightDeletePostIds = state.inFlightDeletePostIds - postId,
                        snackbarMessage = result.userMessage,
                    )
                }
            }
            NetworkResult.Idle -> Unit
        }
    }
}
