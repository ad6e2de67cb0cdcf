/*
 * Holds the home screen's post feed, story tray and per-post dialogs (likes, comments, delete,
 * report) as one immutable HomeFeedUiState in a StateFlow, replaced through copy on every change.
 * Public methods read the current state for guard flags or in-flight id sets, apply any immediate
 * change, then launch a coroutine in viewModelScope that collects a repository Flow into a
 * collector object given this ViewModel. _uiState and feedRepository are internal rather than
 * private, so other code in the module can reach them. Construction starts the user, feed and
 * story loads and subscribes to story-refresh and post-created events.
 */
package com.example.feature.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.PostItem
import com.example.data.model.StoryAuthor
import com.example.data.model.StoryUserGroup
import com.example.data.model.User
import com.example.data.repository.AuthRepository
import com.example.data.repository.FeedRepository
import com.example.data.repository.StoryRepository
import com.example.feature.create.CreatePostViewModel
import com.example.feature.story.StorySessionState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HomeFeedViewModel(application: Application) : AndroidViewModel(application) {
    internal val feedRepository = FeedRepository.getInstance(application)
    private val storyRepository = StoryRepository.getInstance(application)
    private val authRepository = AuthRepository.getInstance(application)

    /**
     * Writers go through update, which retries its lambda against the latest value, so two
     * coroutines changing different fields do not overwrite each other.
     */
    internal val _uiState = MutableStateFlow(HomeFeedUiState())
    val uiState: StateFlow<HomeFeedUiState> = _uiState.asStateFlow()

    init {
        // loadCurrentUser only launches a coroutine, so loadStoriesFeed on the next lines reads
        // currentUser before the user has necessarily arrived.
        loadCurrentUser()
        loadInitialFeed()
        loadStoriesFeed()
        // A story shared or deleted elsewhere reloads the tray, and a new post reloads the feed.
        viewModelScope.launch { StorySessionState.refreshEvents.drop(1).collect { loadStoriesFeed() } }
        // drop(1) discards the first value each flow delivers to this new collector. If a source
        // replays its current value, that old event does not trigger a reload.
        viewModelScope.launch { CreatePostViewModel.postCreatedEvents.drop(1).collect { refreshFeed() } }
    }

    /**
     * No guard here, so every call starts another collection of the current-user flow.
     */
    fun loadCurrentUser() {
        viewModelScope.launch {
            authRepository.getCurrentUser().collect(LoadCurrentUserCollector(this@HomeFeedViewModel))
        }
    }

    /**
     * Enrich story group with user info from backend, with proper fallbacks.
     * Preserves API data when user data is empty or null.
     */
    internal fun enrichStoryGroupWithUser(group: StoryUserGroup, user: User): StoryUserGroup {
        // Prefer user data (non-null, non-blank); otherwise fall back to the group,
        // skipping the "User" placeholder name
        val finalName = when {
            // A blank user name or the placeholder "User" counts as missing. For example,
            // user.name "" with group.name "User" gives "You".
            !user.name.isNullOrBlank() -> user.name
            group.name != "User" && group.name.isNotBlank() -> group.name
            else -> "You"
        }
        // Both fallback branches return group.username, so the result is user.username when
        // non-blank and otherwise group.username, even if that is blank.
        val finalUsername = when {
            !user.username.isNullOrBlank() -> user.username
            group.username.isNotBlank() -> group.username
            else -> group.username
        }
        val finalProfilePhoto = when {
            !user.profilePhoto.isNullOrBlank() -> user.profilePhoto
            !group.profilePhoto.isNullOrBlank() -> group.profilePhoto
            else -> group.profilePhoto
        }
        val finalCollege = when {
            !user.college.isNullOrBlank() -> user.college
            !group.college.isNullOrBlank() -> group.college
            else -> group.college
        }
        // Unlike the other fields, the id prefers the group, and 0L stands for no id. For example,
        // group.userId 0 and user.id 42 give 42.
        val finalUserId = when {
            group.userId != 0L -> group.userId
            user.id != null -> user.id
            else -> 0L
        }

        // Only stories without an author get one built from the merged values. Stories that
        // already have an author keep it.
        val enrichedStories = group.stories.map { story ->
            if (story.author == null) {
                story.copy(
                    author = StoryAuthor(
                        id = finalUserId,
                        name = finalName,
                        username = finalUsername,
                        profilePhoto = finalProfilePhoto,
                        college = finalCollege
                    )
                )
            } else {
                story
            }
        }

        // isCurrentUser is forced to true, so this is only meant for the signed-in user's own
        // group.
        return group.copy(
            userId = finalUserId,
            name = finalName,
            username = finalUsername,
            profilePhoto = finalProfilePhoto,
            college = finalCollege,
            stories = enrichedStories,
            isCurrentUser = true
        )
    }

    fun loadStoriesFeed(explicitUserId: Long? = null) {
        // The id is read when the method is called, not inside the coroutine. A caller that
        // already knows the id can pass it and skip an unset currentUser.
        val currentUserId = explicitUserId ?: _uiState.value.currentUser?.id
        viewModelScope.launch {
            storyRepository.getStoriesFeed(currentUserId).collect(StoriesFeedCollector(this@HomeFeedViewModel))
        }
    }

    fun loadInitialFeed() {
        // The flag is not set here, so this guard only blocks once the collector's loading state
        // is in place. Pages hold 10 posts, and a null beforeId asks for the newest.
        if (_uiState.value.isLoadingInitial) return
        viewModelScope.launch {
            feedRepository.getFeed(10, null).collect(LoadInitialFeedCollector(this@HomeFeedViewModel))
        }
    }

    fun refreshFeed() {
        // Refresh story feed in parallel
        loadStoriesFeed()

        // The story reload above runs before this guard, so stories refresh even while a feed
        // refresh is already running.
        if (_uiState.value.isRefreshing) return
        viewModelScope.launch {
            feedRepository.getFeed(10, null).collect(RefreshFeedCollector(this@HomeFeedViewModel))
        }
    }

    fun loadNextPage() {
        val state = _uiState.value
        // It pages backward with the nextBeforeId cursor and needs a cursor, hasMore, and no
        // initial or next-page load in progress.
        if (state.isLoadingMore || state.isLoadingInitial || !state.hasMore || state.nextBeforeId == null) return

        viewModelScope.launch {
            feedRepository.getFeed(10, beforeId = state.nextBeforeId).collect(LoadNextPageCollector(this@HomeFeedViewModel))
        }
    }

    fun toggleLike(post: PostItem) {
        val postId = post.id
        // Each post allows only one like request at a time. Other posts can toggle at the same
        // time.
        if (_uiState.value.inFlightLikePostIds.contains(postId)) return

        val originalLiked = post.likedByMe
        val originalCount = post.likesCount
        val targetLiked = !originalLiked
        // Values come from the post argument, not the state list. For example, unliked with 4
        // likes gives liked with 5, and liked with 0 likes stays at 0 because of coerceAtLeast.
        val targetCount = if (targetLiked) originalCount + 1 else (originalCount - 1).coerceAtLeast(0)

        // Optimistic update
        _uiState.update { state ->
            val updatedInFlight = state.inFlightLikePostIds + postId
            val updatedPosts = state.posts.map {
                if (it.id == postId) {
                    it.copy(likedByMe = targetLiked, likesCount = targetCount)
                } else it
            }
            state.copy(posts = updatedPosts, inFlightLikePostIds = updatedInFlight)
        }

        viewModelScope.launch {
            // The pre-toggle values travel with the target so toggleLikeRequest has both.
            toggleLikeRequest(targetLiked, postId, originalLiked, originalCount)
        }
    }

    fun toggleSave(post: PostItem) {
        val postId = post.id
        if (_uiState.value.inFlightSavePostIds.contains(postId)) return

        val originalSaved = post.savedByMe
        val targetSaved = !originalSaved

        // Optimistic update
        _uiState.update { state ->
            val updatedInFlight = state.inFlightSavePostIds + postId
            val updatedPosts = state.posts.map {
                // The same optimistic pattern as likes, without a count. The saved flag is flipped
                // from the post argument.
                if (it.id == postId) it.copy(savedByMe = targetSaved) else it
            }
            state.copy(posts = updatedPosts, inFlightSavePostIds = updatedInFlight)
        }

        viewModelScope.launch {
            toggleSaveRequest(targetSaved, postId, originalSaved)
        }
    }

    fun openLikes(post: PostItem) {
        // The previous response and error are cleared first, so a second sheet never shows the
        // last post's likes.
        _uiState.update { it.copy(activeLikesPost = post, likesResponse = null, isLoadingLikes = true, likesError = null) }
        viewModelScope.launch {
            feedRepository.getPostLikes(post.id).collect(LikesCollector(this@HomeFeedViewModel, post))
        }
    }

    fun closeLikes() {
        _uiState.update { it.copy(activeLikesPost = null, likesResponse = null, isLoadingLikes = false, likesError = null) }
    }

    fun openComments(post: PostItem) {
        // Comment paging is reset before the first page loads, and any earlier list is dropped.
        _uiState.update {
            it.copy(
                activeCommentsPost = post,
                commentsError = null,
                commentsList = emptyList(),
                isLoadingComments = true,
                isLoadingMoreComments = false,
                hasMoreComments = false,
                nextCommentsBeforeId = null
            )
        }
        viewModelScope.launch {
            feedRepository.getPostComments(post.id).collect(CommentsCollector(this@HomeFeedViewModel, post))
        }
    }

    fun loadMoreComments() {
        val state = _uiState.value
        val currentPost = state.activeCommentsPost ?: return
        // Nothing happens without an open post and a cursor from an earlier page.
        val beforeId = state.nextCommentsBeforeId ?: return
        if (state.isLoadingMoreComments || !state.hasMoreComments) return

        viewModelScope.launch {
            feedRepository.getPostComments(currentPost.id, beforeId).collect(LoadMoreCommentsCollector(this@HomeFeedViewModel))
        }
    }

    fun closeComments() {
        _uiState.update {
            it.copy(
                activeCommentsPost = null,
                commentsError = null,
                commentsList = emptyList(),
                isLoadingComments = false,
                isLoadingMoreComments = false,
                hasMoreComments = false,
                nextCommentsBeforeId = null
            )
        }
    }

    /**
     * This is the same as openComments, kept as a separate entry point.
     */
    fun openCommentDialog(post: PostItem) {
        openComments(post)
    }

    fun closeCommentDialog() {
        closeComments()
    }

    fun submitComment(postId: Long, text: String) {
        // Text that is only whitespace is ignored, and the trimmed text is what gets sent.
        val trimmed = text.trim()
        if (trimmed.isBlank()) return
        if (_uiState.value.inFlightCommentPostIds.contains(postId)) return
        // Marked at once, as Loading comes back from the worker thread too late for a quick
        // second tap.
        _uiState.update { it.copy(inFlightCommentPostIds = it.inFlightCommentPostIds + postId) }

        viewModelScope.launch {
            feedRepository.addComment(postId, trimmed).collect(SubmitCommentCollector(this@HomeFeedViewModel, postId))
        }
    }

    fun deleteComment(postId: Long, commentId: Long) {
        // A single deletingCommentId covers all comments, so only one comment deletion runs at a
        // time. The id is set before the request starts.
        if (_uiState.value.deletingCommentId != null) return
        _uiState.update { it.copy(deletingCommentId = commentId) }
        viewModelScope.launch {
            feedRepository.deleteComment(commentId).collect(DeleteCommentCollector(this@HomeFeedViewModel, commentId, postId))
        }
    }

    fun openDeleteDialog(post: PostItem) {
        _uiState.update { it.copy(activeDeletePost = post) }
    }

    fun closeDeleteDialog() {
        _uiState.update { it.copy(activeDeletePost = null) }
    }

    fun confirmDeletePost(postId: Long) {
        // The delete guard is per post, and the post is marked in flight before the request starts.
        if (_uiState.value.inFlightDeletePostIds.contains(postId)) return
        // The id is added before the request, so a second tap on the same post returns at the
        // guard above.
        _uiState.update { it.copy(inFlightDeletePostIds = it.inFlightDeletePostIds + postId) }
        viewModelScope.launch {
            feedRepository.deletePost(postId).collect(ConfirmDeletePostCollector(this@HomeFeedViewModel, postId))
        }
    }

    fun openReportDialog(post: PostItem) {
        _uiState.update { it.copy(activeReportPost = post) }
    }

    fun closeReportDialog() {
        _uiState.update { it.copy(activeReportPost = null) }
    }

    /**
     * Reports are guarded per post like deletes, and the description may be null.
     */
    fun submitReport(postId: Long, reason: String, description: String?) {
        if (_uiState.value.inFlightReportPostIds.contains(postId)) return
        _uiState.update { it.copy(inFlightReportPostIds = it.inFlightReportPostIds + postId) }
        viewModelScope.launch {
            feedRepository.reportPost(postId, reason, description).collect(SubmitReportCollector(this@HomeFeedViewModel, postId))
        }
    }

    fun clearSnackbar() {
        // Only the message is cleared. Every other field stays as it is.
        _uiState.update { it.copy(snackbarMessage = null) }
    }
}
