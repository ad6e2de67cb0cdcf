/*
 * Sends a like or unlike request for one post and folds its results into the view model's UI
 * state. Success applies the server's liked flag and count. Error restores the original values
 * passed in and shows the error message. Both of those branches drop postId from
 * inFlightLikePostIds.
 */
package com.example.feature.home

import com.example.data.model.LikeToggleResult
import com.example.data.model.NetworkResult
import kotlinx.coroutines.flow.update

internal suspend fun HomeFeedViewModel.toggleLikeRequest(targetLiked: Boolean, postId: Long, originalLiked: Boolean, originalLikesCount: Int) {
    // A true targetLiked calls likePost and a false one calls unlikePost.
    val call = if (targetLiked) {
        feedRepository.likePost(postId)
    } else {
        feedRepository.unlikePost(postId)
    }

    // collect handles each emission until the flow completes, and only Success and Error change
    // state.
    call.collect { result: NetworkResult<LikeToggleResult> ->
        when (result) {
            is NetworkResult.Loading -> {}
            is NetworkResult.Success -> {
                _uiState.update { current ->
                    current.copy(
                        inFlightLikePostIds = current.inFlightLikePostIds - postId,
                        posts = current.posts.map { post ->
                            if (post.id == postId) {
                                // Server values win over the local ones: a locally shown count of
                                // 11 becomes 12 if the server reports 12.
                                post.copy(likedByMe = result.data.liked, likesCount = result.data.likesCount)
                            } else {
                                post
                            }
                        },
                    )
                }
            }
            is NetworkResult.Error -> {
                // Roll back the optimistic update and surface the error
                _uiState.update { current ->
                    current.copy(
                        inFlightLikePostIds = current.inFlightLikePostIds - postId,
                        posts = current.posts.map { post ->
                            if (post.id == postId) {
                                // The count is restored from originalLikesCount, not recomputed,
                                // so a rollback never drifts from the value held before the
                                // toggle.
                                post.copy(likedByMe = originalLiked, likesCount = originalLikesCount)
                            } else {
                                post
                            }
                        },
                        snackbarMessage = result.userMessage,
                    )
                }
            }
            NetworkResult.Idle -> {}
        }
    }
}
