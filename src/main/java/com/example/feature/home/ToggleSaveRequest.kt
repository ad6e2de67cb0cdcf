/*
 * Sends a save or unsave request for one post and folds its results into the view model's UI
 * state. Success takes the saved flag from the server. Error restores originalSaved and sets the
 * snackbar message. Both of those branches remove postId from inFlightSavePostIds.
 */
package com.example.feature.home

import com.example.data.model.NetworkResult
import com.example.data.model.SaveToggleResult
import kotlinx.coroutines.flow.update

internal suspend fun HomeFeedViewModel.toggleSaveRequest(targetSaved: Boolean, postId: Long, originalSaved: Boolean) {
    // A true targetSaved calls savePost and a false one calls unsavePost.
    val call = if (targetSaved) {
        feedRepository.savePost(postId)
    } else {
        feedRepository.unsavePost(postId)
    }

    // Loading and Idle emissions leave the state unchanged.
    call.collect { result: NetworkResult<SaveToggleResult> ->
        when (result) {
            is NetworkResult.Loading -> {}
            is NetworkResult.Success -> {
                // update applies the copy atomically, and removing a postId that is not in the set
                // leaves the set unchanged.
                _uiState.update { current ->
                    current.copy(
                        inFlightSavePostIds = current.inFlightSavePostIds - postId,
                        posts = current.posts.map { post ->
                            if (post.id == postId) {
                                // Only the matching post is copied, and every other post is kept
                                // as the same instance.
                                post.copy(savedByMe = result.data.saved)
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
                        inFlightSavePostIds = current.inFlightSavePostIds - postId,
                        posts = current.posts.map { post ->
                            if (post.id == postId) {
                                post.copy(savedByMe = originalSaved)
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
