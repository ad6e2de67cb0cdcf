/*
 * Applies the result of posting a comment on one post to the shared UI state. Loading sets
 * isSubmittingComment and adds postId to inFlightCommentPostIds. Success builds two local copies
 * of the new comment from the server reply and the current user: a preview for the feed card and a
 * full item for the comments list. Error and Success both remove postId again, so the id is listed
 * only while the request runs.
 */
package com.example.feature.home

import com.example.data.model.CommentItemUser
import com.example.data.model.CommentPreview
import com.example.data.model.CommentPreviewUser
import com.example.data.model.CreatedCommentResult
import com.example.data.model.NetworkResult
import com.example.data.model.PostCommentItem
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SubmitCommentCollector(
    private val viewModel: HomeFeedViewModel,
    private val postId: Long
) : FlowCollector<NetworkResult<CreatedCommentResult>> {
    override suspend fun emit(commentResult: NetworkResult<CreatedCommentResult>) {
        when (commentResult) {
            is NetworkResult.Loading -> viewModel._uiState.update {
                // isSubmittingComment is one flag for all posts, while inFlightCommentPostIds
                // tracks each post separately.
                it.copy(
                    isSubmittingComment = true,
                    inFlightCommentPostIds = it.inFlightCommentPostIds + postId
                )
            }
            is NetworkResult.Success -> {
                val currentUser = viewModel._uiState.value.currentUser
                // The handle falls back to "me" when no user is loaded, and the full item's name
                // falls back from name to username to "You".
                val currentUserHandle = currentUser?.username ?: "me"
                // The preview's user id is null without a loaded user, and its username prefers
                // the server's value over the local handle.
                val newPreviewComment = CommentPreview(
                    id = commentResult.data.id,
                    text = commentResult.data.text,
                    user = CommentPreviewUser(
                        id = currentUser?.id,
                        username = commentResult.data.username ?: currentUserHandle
                    )
                )
                // The id is the server's, and the user id is 0 when no user is loaded.
                val newCommentItem = PostCommentItem(
                    id = commentResult.data.id,
                    text = commentResult.data.text,
                    isMine = true,
                    canDelete = true,
                    createdAt = null,
                    user = CommentItemUser(
                        id = currentUser?.id ?: 0L,
                        name = currentUser?.name ?: currentUser?.username ?: "You",
                        username = currentUserHandle,
                        profilePhoto = currentUser?.profilePhoto
                    )
                )
                // The new comment goes first; an entry already listed under its id is dropped.
                viewModel._uiState.update {
                    // Example: a list with comments 7 and 3 and a new comment 7 gives the new 7
                    // followed by 3.
                    it.copy(
                        isSubmittingComment = false,
                        snackbarMessage = "Comment posted!",
                        commentsList = listOf(newCommentItem) + it.commentsList.filterNot { comment ->
                            comment.id == newCommentItem.id
                        },
                        inFlightCommentPostIds = it.inFlightCommentPostIds - postId,
                        posts = it.posts.map { item ->
                            if (item.id == postId) {
                                // The count rises by one locally, for example from 4 to 5, and the
                                // preview is appended after the post's existing previews.
                                item.copy(
                                    commentsCount = item.commentsCount + 1,
                                    commentPreview = item.commentPreview + newPreviewComment
                                )
                            } else item
                        }
                    )
                }
            }
            is NetworkResult.Error -> viewModel._uiState.update {
                // The comments list and posts stay as they were; only the busy flags and the
                // message change.
                it.copy(
                    isSubmittingComment = false,
                    snackbarMessage = commentResult.userMessage,
                    inFlightCommentPostIds = it.inFlightCommentPostIds - postId
                )
            }
            is NetworkResult.Idle -> Unit
        }
    }
}
