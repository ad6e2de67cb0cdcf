package com.example.feature.profile.publicprofile

import com.example.data.model.PostItem

/**
 * Calls save or unsave for postId, chosen by newSaved, and gives each result to a collector
 * holding the post to restore.
 */
suspend fun togglePostSaveRequest(
    newSaved: Boolean,
    model: PublicProfileViewModel,
    postId: Long,
    post: PostItem
) {
    (if (newSaved) model.feedRepository.savePost(postId)
    else model.feedRepository.unsavePost(postId))
        .collect(TogglePostSaveCollector(model, postId, post))
}
