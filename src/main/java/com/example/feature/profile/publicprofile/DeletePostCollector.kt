/*
 * Applies a delete result for one post id to the UI state. Success removes the post, lowers the
 * post count, closes the detail view if it showed that post and clears the delete dialog, and both
 * outcomes drop the id from the in-flight set.
 */
package com.example.feature.profile.publicprofile

import com.example.data.model.NetworkResult
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class DeletePostCollector(
    private val viewModel: PublicProfileViewModel,
    private val postId: Long
) : FlowCollector<NetworkResult<Unit>> {
    override suspend fun emit(result: NetworkResult<Unit>) {
        when (result) {
            is NetworkResult.Success -> {
                viewModel._uiState.update { state ->
                    val updatedPosts = state.posts.filter { it.id != postId }
                    // A known count drops by one and never below zero, so 0 stays 0. An unknown
                    // count falls back to the size of the filtered list; for example, 5 loaded
                    // posts minus the deleted one gives 4.
                    val updatedProfile = state.profile?.copy(
                        postsCount = state.profile.postsCount?.let { (it - 1).coerceAtLeast(0) } ?: updatedPosts.size
                    )
                    val updatedDetailPost = if (state.selectedPostForDetail?.id == postId) null else state.selectedPostForDetail
                    
                    state.copy(
                        profile = updatedProfile,
                        posts = updatedPosts,
                        selectedPostForDetail = updatedDetailPost,
                        activeDeletePost = null,
                        inFlightDeletePostIds = state.inFlightDeletePostIds - postId,
                        isDeletePostInFlight = false,
                        snackbarMessage = "Post deleted successfully."
                    )
                }
            }
            is NetworkResult.Error -> {
                // On error the post stays in the list, and only the busy markers are cleared.
                viewModel._uiState.update { state ->
                    state.copy(
                        inFlightDeletePostIds = state.inFlightDeletePostIds - postId,
                        isDeletePostInFlight = false,
                        snackbarMessage = result.userMessage
                    )
                }
            }
            is NetworkResult.Loading, is NetworkResult.Idle -> {}
        }
    }
}
