/*
 * Applies the result of posting a comment to the shared UI state. On success it builds a local
 * preview from the created comment and the current user. It then updates the matching post both in
 * the posts list and in the open detail post, raising the count by one and putting the new preview
 * first. On error only the in-flight flag and the message change.
 */
package com.example.feature.profile.publicprofile

import com.example.data.model.CommentPreview
import com.example.data.model.CommentPreviewUser
import com.example.data.model.CreatedCommentResult
import com.example.data.model.NetworkResult
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SubmitCommentCollector(
    private val model: PublicProfileViewModel,
    private val postId: Long
) : FlowCollector<NetworkResult<CreatedCommentResult>> {
    override suspend fun emit(commentResult: NetworkResult<CreatedCommentResult>) {
        when (commentResult) {
            is NetworkResult.Success -> {
                val created = commentResult.data
                // The preview id is the current clock time in milliseconds, a local value rather
                // than one taken from the created result.
                val createdPreview = CommentPreview(
                    id = System.currentTimeMillis(),
                    text = created.text,
                    user = CommentPreviewUser(
                        id = model._uiState.value.currentUser?.id,
                        username = created.username ?: model._uiState.value.currentUser?.username
                    )
                )
                model._uiState.update { state ->
                    val updatedPosts = state.posts.map { post ->
                        if (post.id == postId) {
                            // Previews are capped at three: the new one plus the first two old
                            // ones, e.g. [a, b, c] becomes [new, a, b].
                            post.copy(
                                commentsCount = post.commentsCount + 1,
                                commentPreview = listOf(createdPreview) + post.commentPreview.take(2)
                            )
                        } else post
                    }
                    // The detail post is its own object in state, so it is updated separately; a
                    // null selection stays null and a different post is left unchanged.
                    val updatedSelected = state.selectedPostForDetail?.let { detail ->
                        if (detail.id == postId) {
                            detail.copy(
                                commentsCount = detail.commentsCount + 1,
                                commentPreview = listOf(createdPreview) + detail.commentPreview.take(2)
                            )
                        } else detail
                    }
                    // Clearing activeCommentPost closes the comment target for this post.
                    state.copy(
                        posts = updatedPosts,
                        selectedPostForDetail = updatedSelected,
                        activeCommentPost = null,
                        isCommentInFlight = false,
                        snackbarMessage = "Comment added."
                    )
                }
            }
            is NetworkResult.Error -> {
                // On error activeCommentPost is left set; only the submitting flag and message
                // change.
                model._uiState.update {
                    it.copy(isCommentInFlight = false, snackbarMessage = commentResult.userMessage)
                }
            }
            is NetworkResult.Loading, is NetworkResult.Idle -> {}
        }
    }
}
