package com.example.feature.profile.publicprofile

import com.example.data.model.PostItem

/**
 * Calls like or unlike for postId, chosen by newLiked, and gives each result to a collector
 * holding the post to restore.
 */
suspend fun togglePostLikeRequest(
    newLiked: Boolean,
    model: PublicProfileViewModel,
    postId: Long,
    post: PostItem
) {
    (if (newLiked) model.feedRepository.likePost(postId)
    else model.feedRepository.unlikePost(postId))
        .collect(TogglePostLikeCollector(model, postId, post))
}
