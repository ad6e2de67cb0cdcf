/*
 * Calls the follow or unfollow endpoint for the shown profile's id, chosen by targetFollowing, and
 * hands each emitted result to ToggleFollowCollector.
 */
package com.example.feature.profile.publicprofile

import com.example.data.model.PublicUserProfile

suspend fun toggleFollowRequest(
    targetFollowing: Boolean,
    model: PublicProfileViewModel,
    currentProfile: PublicUserProfile
) {
    (if (targetFollowing) model.publicProfileRepository.followUser(currentProfile.id)
    else model.publicProfileRepository.unfollowUser(currentProfile.id))
        .collect(ToggleFollowCollector(model, currentProfile))
}
