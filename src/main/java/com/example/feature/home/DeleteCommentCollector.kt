/*
 * Turns the status stream of one comment deletion into updates of the shared HomeFeedViewModel UI
 * state, keyed by commentId and its parent postId. Loading marks the comment as being deleted.
 * Success removes it from the open comment list and from the parent post's count and preview.
 * Error only clears the marker and shows the message, and Idle changes nothing.
 */
package com.example.feature.home

import com.example.data.model.NetworkResult
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlin.math.max

internal class DeleteCommentCollector(
    private val viewModel: HomeFeedViewModel,
    private val commentId: Long,
    private val postId: Long,
) : FlowCollector<NetworkResult<Unit>> {
    override suspend fun emit(result: NetworkResult<Unit>) {
        when (result) {
            is NetworkResult.Loading -> {
                // Only one id is held, so a second deletion that starts while this one runs
                // overwrites the marker.
                viewModel._uiState.update { state ->
                    state.copy(deletingCommentId = commentId)
                }
            }
            is NetworkResult.Success -> {
                viewModel._uiState.update { state ->
                    state.copy(
                        deletingCommentId = null,
                        commentsList = state.commentsList.filterNot { it.id == commentId },
                        posts = state.posts.map { p ->
                            if (p.id == postId) {
                                // The deleted comment's preview entry goes. max(0, …) keeps the
                                // count from going below 0.
                                p.copy(
                                    commentsCount = max(0, p.commentsCount - 1),
                                    commentPreview = p.commentPreview.filterNot { it.id == commentId },
                                )
                            } else {
                                p
                            }
                        },
                        snackbarMessage = "Comment deleted.",
                    )
                }
            }
            is NetworkResult.Error -> {
                // The comment stays in commentsList, and the parent post's count and preview are
                // left as they were.
                viewModel._uiState.update { state ->
                    state.copy(
                        deletingCommentId = null,
                        snackbarMessage = result.userMessage,
                    )
                }
            }
            NetworkResult.Idle -> Unit
        }
    }
}
