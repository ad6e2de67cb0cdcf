/*
 * Holds the whole story viewer state in one immutable value; the view model replaces it with
 * copies and the screen reads it. The group and story indices point into storyGroups, and the
 * getters turn them into the current group and story. They yield null instead of throwing when an
 * index is out of range.
 */
package com.example.feature.story

import com.example.data.model.StoryEngagementResult
import com.example.data.model.StoryItem
import com.example.data.model.StoryUserGroup

/**
 * State of the story viewer. currentUserId 0 means the signed-in user is not known yet.
 */
data class StoryViewerUiState(
    val storyGroups: List<StoryUserGroup> = emptyList(),
    val currentGroupIndex: Int = 0,
    val currentStoryIndex: Int = 0,
    val isPaused: Boolean = false,
    val storyProgress: Float = 0f,
    val isLoading: Boolean = false,
    val isFinished: Boolean = false,
    val errorMessage: String? = null,
    val currentUserId: Long = 0L,
    val currentUserName: String? = null,
    val currentUserUsername: String? = null,
    val currentUserPhoto: String? = null,
    val currentUserCollege: String? = null,
    val viewedStoryIds: Set<Long> = emptySet(),
    val isLiking: Boolean = false,
    val engagement: StoryEngagementResult? = null,
    val isLoadingEngagement: Boolean = false,
    val engagementErrorMessage: String? = null,
    val showEngagementSheet: Boolean = false,
    val showDeleteDialog: Boolean = false,
    val isDeleting: Boolean = false
) {
    /**
     * getOrNull: with two groups, currentGroupIndex 2 gives null, and currentStory is then null
     * too.
     */
    val currentGroup: StoryUserGroup? get() = storyGroups.getOrNull(currentGroupIndex)
    val currentStory: StoryItem? get() = currentGroup?.stories?.getOrNull(currentStoryIndex)

    /** The own group is flagged by the feed; a story whose author id is the signed-in user's also counts. */
    val isCurrentStoryOwner: Boolean
        get() = currentGroup?.isCurrentUser == true ||
            (currentUserId != 0L && currentStory?.userId == currentUserId)
}
