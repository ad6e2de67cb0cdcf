/*
 * Handles each result of a like or unlike request for one post by clearing that post's in-flight
 * flag, and on error puts the saved post back in the list and the detail view.
 */
package com.example.feature.profile.publicprofile

import com.example.data.model.LikeToggleResult
import com.example.data.model.NetworkResult
import com.example.data.model.PostItem

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class TogglePostLikeCollector(
    private val model: PublicProfileViewModel,
    private val postId: Long,
    private val post: PostItem
) : FlowCollector<NetworkResult<LikeToggleResult>> {
    override suspend fun emit(value: NetworkResult<LikeToggleResult>) {
        // This runs on any emission, not only a final one, so the id leaves inFlightLikePostIds at
        // the first result, and removing an absent id changes nothing.
        model._uiState.update { it.copy(inFlightLikePostIds = it.inFlightLikePostIds - postId) }
        if (value is NetworkResult.Error) {
            // Roll back to the post as it was before the optimistic update
            model._uiState.update { state ->
                state.copy(
                    posts = state.posts.map { item ->
                        if (item.id == postId) post else item
                    },
                    selectedPostForDetail = if (state.selectedPostForDetail?.id == postId) post else state.selectedPostForDetail
                )
            }
        }
    }
}
