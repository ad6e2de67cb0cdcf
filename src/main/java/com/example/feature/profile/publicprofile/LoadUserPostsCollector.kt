/*
 * Applies a feed result to the shared UI state: success stores the target's posts and ends
 * loading, error only ends loading, and Loading and Idle do nothing.
 */
package com.example.feature.profile.publicprofile

import com.example.data.model.FeedResult
import com.example.data.model.NetworkResult
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class LoadUserPostsCollector(
    private val model: PublicProfileViewModel,
    private val targetUserId: Long
) : FlowCollector<NetworkResult<FeedResult>> {
    override suspend fun emit(postsResult: NetworkResult<FeedResult>) {
        when (postsResult) {
            is NetworkResult.Success -> {
                val allPosts = postsResult.data.posts
                // Read at emit time; if the profile has not loaded yet this is null, so posts are
                // kept only by author id.
                val targetUsername = model._uiState.value.profile?.username
                // Keep posts authored by the target user, matched by id or by username
                val posts = allPosts.filter { post ->
                    post.author?.id == targetUserId ||
                        (!targetUsername.isNullOrBlank() && post.author?.username.equals(targetUsername, ignoreCase = true))
                }
                // A postsCount already on the profile is kept, and the filtered size fills it only
                // when it is null, e.g. a null count with 3 kept posts gives 3; a null profile
                // stays null.
                model._uiState.update {
                    it.copy(
                        posts = posts,
                        isPostsLoading = false,
                        profile = it.profile?.copy(postsCount = it.profile.postsCount ?: posts.size)
                    )
                }
            }
            is NetworkResult.Error -> {
                model._uiState.update {
                    it.copy(isPostsLoading = false)
                }
            }
            is NetworkResult.Loading, is NetworkResult.Idle -> {}
        }
    }
}
