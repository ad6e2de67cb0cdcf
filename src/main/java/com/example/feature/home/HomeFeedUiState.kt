/*
 * Holds one immutable snapshot of home feed state: the current user, the post list with its paging
 * cursor, the story groups, and the loading, error and data fields for the comments, likes, delete
 * and report panels. Every property has a default, so `HomeFeedUiState()` means nothing loaded, no
 * errors, no panel post chosen and no action pending. Updates come from new instances, such as
 * those made by the data class's generated `copy`.
 */
package com.example.feature.home

import com.example.data.model.PostCommentItem
import com.example.data.model.PostCommentsResponse
import com.example.data.model.PostItem
import com.example.data.model.PostLikesResponse
import com.example.data.model.StoryUserGroup
import com.example.data.model.User

/**
 * Each `inFlight…PostIds` set holds post ids for one action. Being a `Set`, it keeps each id at
 * most once. The `Long?` cursors `nextBeforeId` and `nextCommentsBeforeId` sit beside `hasMore`
 * and `hasMoreComments`, and all of these default to null or false.
 */
data class HomeFeedUiState(
    val currentUser: User? = null,
    val posts: List<PostItem> = emptyList(),
    val myStory: StoryUserGroup? = null,
    val storyGroups: List<StoryUserGroup> = emptyList(),
    val isStoriesLoading: Boolean = false,
    val storiesErrorMessage: String? = null,
    val isLoadingInitial: Boolean = false,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val hasMore: Boolean = false,
    val nextBeforeId: Long? = null,
    val errorMessage: String? = null,
    val snackbarMessage: String? = null,
    val activeCommentPost: PostItem? = null,
    val activeCommentsPost: PostItem? = null,
    val commentsResponse: PostCommentsResponse? = null,
    val commentsList: List<PostCommentItem> = emptyList(),
    val isLoadingComments: Boolean = false,
    val isLoadingMoreComments: Boolean = false,
    val hasMoreComments: Boolean = false,
    val nextCommentsBeforeId: Long? = null,
    val commentsError: String? = null,
    val isSubmittingComment: Boolean = false,
    val deletingCommentId: Long? = null,
    val activeLikesPost: PostItem? = null,
    val likesResponse: PostLikesResponse? = null,
    val isLoadingLikes: Boolean = false,
    val likesError: String? = null,
    val activeDeletePost: PostItem? = null,
    val activeReportPost: PostItem? = null,
    val inFlightLikePostIds: Set<Long> = emptySet(),
    val inFlightSavePostIds: Set<Long> = emptySet(),
    val inFlightCommentPostIds: Set<Long> = emptySet(),
    val inFlightDeletePostIds: Set<Long> = emptySet(),
    val inFlightReportPostIds: Set<Long> = emptySet()
)
