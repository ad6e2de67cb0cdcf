/*
 * Turns each network result for one post's comments into changes to the view model's shared UI
 * state, so the comments list and the feed card stay in step. Loading turns on the comments
 * spinner and clears any old error. Success replaces the comments data and cursor and copies the
 * server's count onto the matching feed post. Error stops the spinner and stores the message, and
 * every change goes through update on _uiState.
 */
package com.example.feature.home

import com.example.data.model.NetworkResult
import com.example.data.model.PostItem
import com.example.data.model.PostCommentsResponse
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class CommentsCollector(
    private val viewModel: HomeFeedViewModel,
    private val post: PostItem
) : FlowCollector<NetworkResult<PostCommentsResponse>> {
    override suspend fun emit(commentsResult: NetworkResult<PostCommentsResponse>) {
        when (commentsResult) {
            is NetworkResult.Loading -> viewModel._uiState.update {
                it.copy(isLoadingComments = true, commentsError = null)
            }
            is NetworkResult.Success -> {
                // Without pagination data the list counts as complete: hasMore becomes false and
                // nextBeforeId null.
                val commentsData = commentsResult.data
                viewModel._uiState.update {
                    // Only the post whose id equals the collected post's id gets the new count;
                    // every other post is kept as it is.
                    it.copy(
                        isLoadingComments = false,
                        commentsResponse = commentsData,
                        commentsList = commentsData.comments,
                        hasMoreComments = commentsData.pagination?.hasMore ?: false,
                        nextCommentsBeforeId = commentsData.pagination?.nextBeforeId,
                        commentsError = null,
                        posts = it.posts.map { item ->
                            if (item.id == post.id) item.copy(commentsCount = commentsData.commentsCount)
                            else item
                        }
                    )
                }
            }
            is NetworkResult.Error -> viewModel._uiState.update {
                // Error leaves commentsList and the posts untouched, so the last loaded comments
                // stay in state.
                it.copy(
                    isLoadingComments = false,
                    commentsError = commentsResult.userMessage
                )
            }
            is NetworkResult.Idle -> Unit
        }
    }
}
