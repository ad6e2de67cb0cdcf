/*
 * Applies the result of a like request for one post to the shared UI state. Loading marks likes as
 * loading and clears the old error. Success stores the whole response and writes the server's
 * liked flag and count onto the feed post with the same id. Error stops loading and keeps the
 * message, leaving the posts as they were.
 */
package com.example.feature.home

import com.example.data.model.NetworkResult
import com.example.data.model.PostItem
import com.example.data.model.PostLikesResponse
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class LikesCollector(
    private val viewModel: HomeFeedViewModel,
    private val post: PostItem
) : FlowCollector<NetworkResult<PostLikesResponse>> {
    override suspend fun emit(likesResult: NetworkResult<PostLikesResponse>) {
        when (likesResult) {
            is NetworkResult.Loading -> {
                viewModel._uiState.update {
                    it.copy(
                        isLoadingLikes = true,
                        likesError = null
                    )
                }
            }
            is NetworkResult.Success -> {
                val likesData = likesResult.data
                // update hands in the current state and retries the lambda on a newer value if
                // another write lands first, so changes made meanwhile by other collectors are
                // kept.
                viewModel._uiState.update { currentState ->
                    currentState.copy(
                        isLoadingLikes = false,
                        likesError = null,
                        likesResponse = likesData,
                        posts = currentState.posts.map { item ->
                            if (item.id == post.id) {
                                // Both fields are replaced by the response values, whatever the
                                // post held before; for example, a post showing 10 likes and a
                                // response of 12 ends with 12.
                                item.copy(
                                    likedByMe = likesData.likedByMe,
                                    likesCount = likesData.likesCount
                                )
                            } else item
                        }
                    )
                }
            }
            is NetworkResult.Error -> {
                // likesResponse and the posts are not touched here, so the last good like data
                // stays in state.
                viewModel._uiState.update {
                    it.copy(
                        isLoadingLikes = false,
                        likesError = likesResult.userMessage
                    )
                }
            }
            is NetworkResult.Idle -> Unit
        }
    }
}
