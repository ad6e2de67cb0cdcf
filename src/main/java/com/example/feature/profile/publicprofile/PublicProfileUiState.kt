/*
 * Holds one immutable snapshot of a public profile screen: the viewed profile, signed-in user,
 * posts, story group, open dialogs, pending actions and messages. As a data class, it is changed
 * by building a new instance with copy, and equality compares every field.
 */
package com.example.feature.profile.publicprofile

import com.example.data.model.PostItem
import com.example.data.model.PublicUserProfile
import com.example.data.model.StoryUserGroup
import com.example.data.model.User

/**
 * A default instance starts with isLoading true and every other field false, null or empty. Likes,
 * saves and deletes pending on posts are sets of post ids, so several posts can each have one
 * outstanding at once.
 */
data class PublicProfileUiState(
    val isLoading: Boolean = true,
    val profile: PublicUserProfile? = null,
    val currentUser: User? = null,
    val isSelf: Boolean = false,
    val isBlocked: Boolean = false,
    val isBlockInFlight: Boolean = false,
    val showBlockConfirmDialog: Boolean = false,
    val isFollowInFlight: Boolean = false,
    val isReportInFlight: Boolean = false,
    val showReportDialog: Boolean = false,
    val showCrushConfirmDialog: Boolean = false,
    val isCrushInFlight: Boolean = false,
    val matchCelebration: MatchCelebrationState? = null,
    val posts: List<PostItem> = emptyList(),
    val isPostsLoading: Boolean = false,
    val userStoryGroup: StoryUserGroup? = null,
    val mutualFollowersContext: String? = null,
    val selectedPostForDetail: PostItem? = null,
    val activeCommentPost: PostItem? = null,
    val activeReportPost: PostItem? = null,
    val activeDeletePost: PostItem? = null,
    val inFlightLikePostIds: Set<Long> = emptySet(),
    val inFlightSavePostIds: Set<Long> = emptySet(),
    val inFlightDeletePostIds: Set<Long> = emptySet(),
    val isCommentInFlight: Boolean = false,
    val isPostReportInFlight: Boolean = false,
    val isDeletePostInFlight: Boolean = false,
    val errorMessage: String? = null,
    val snackbarMessage: String? = null
)
