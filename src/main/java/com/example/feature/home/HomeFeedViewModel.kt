package com.example.feature.home

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.NetworkResult
import com.example.data.model.PostItem
import com.example.data.model.StoryAuthor
import com.example.data.model.StoryUserGroup
import com.example.data.model.User
import com.example.data.repository.AuthRepository
import com.example.data.repository.FeedRepository
import com.example.data.repository.StoryRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HomeFeedViewModel(application: Application) : AndroidViewModel(application) {
    private val feedRepository = FeedRepository.getInstance(application)
    private val storyRepository = StoryRepository.getInstance(application)
    private val authRepository = AuthRepository.getInstance(application)

    private val _uiState = MutableStateFlow(HomeFeedUiState())
    val uiState: StateFlow<HomeFeedUiState> = _uiState.asStateFlow()

    init {
        loadCurrentUser()
        loadInitialFeed()
        loadStoriesFeed()
    }

    fun loadCurrentUser() {
        viewModelScope.launch {
            authRepository.getCurrentUser().collect { result ->
                if (result is NetworkResult.Success) {
                    val user = result.data
                    _uiState.update { currentState ->
                        val newState = currentState.copy(currentUser = user)
                        // A null user leaves the stored group unchanged. Otherwise user fields are
                        // merged into whatever story group is already in state.
                        val group = user?.let { enrichStoryGroupWithUser(currentState.myStoryGroup, it) }
                            ?: currentState.myStoryGroup
                        newState.copy(myStoryGroup = group)
                    }
                }
            }
        }
    }

    /**
     * Enrich story group with user info from backend, with proper fallbacks.
     * Preserves API data when user data is empty or null.
     */
    private fun enrichStoryGroupWithUser(group: StoryUserGroup, user: User): StoryUserGroup {
        // Prefer user data (non-null, non-blank); otherwise fall back to the group,
        // skipping the "User" placeholder name
        val finalName = when {
            // A blank user name falls through. The group's name is used unless it is the "User"
            // placeholder or blank; in that case the name becomes "You".
            !user.name.isNullOrBlank() -> user.name
            group.name != "User" && group.name.isNotBlank() -> group.name
            else -> "You"
        }
        // If both values are blank or null, the group's value is kept even though it is blank. The
        // same applies to the photo and college below.
        val finalUsername = when {
            !user.username.isNullOrBlank() -> user.username
            group.username.isNotBlank() -> group.username
            else -> group.username
        }
        val finalProfilePhoto = when {
            !user.profilePhoto.isNullOrBlank() -> user.profilePhoto
            group.profilePhoto.isNotBlank() -> group.profilePhoto
            else -> group.profilePhoto
        }
        val finalCollege = when {
            !user.college.isNullOrBlank() -> user.college
            group.college.isNotBlank() -> group.college
            else -> group.college
        }
        // Unlike the other fields, the id prefers the group's value. The user id is used only when
        // the group id is 0, and the result is 0 when both are missing.
        val finalUserId = when {
            group.userId != 0L -> group.userId
            user.id != null -> user.id
            else -> 0L
        }

        // Only stories without an author receive the merged identity. Stories that already have an
        // author are left as they are.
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

        // The result is always marked as the current user's own group.
        return group.copy(
            userId = finalUserId,
            name = finalName,
            username = finalUsername,
            profilePhoto = finalProfilePhoto,
            college = finalCollege,
            stories = enrichedStories,
            isMyStory = true
        )
    }

    fun loadStoriesFeed(explicitUserId: Long? = null) {
        // The id is read before launching. During init the current user is usually not loaded yet,
        // so the stories request may go out with a null id.
        val currentUserId = explicitUserId ?: _uiState.value.currentUser?.id
        viewModelScope.launch {
            storyRepository.getStoriesFeed(currentUserId).collect { result ->
                when (result) {
                    is NetworkResult.Success -> {
                        val feed = result.data
                        // Every story in the group gets an author built from the group's own
                        // fields. After this step no author is null, so enrichStoryGroupWithUser
                        // below keeps these authors and changes only the group-level fields.
                        val enrichedMyStoryGroup = feed.myStoryGroup.copy(
                            stories = feed.myStoryGroup.stories.map { story ->
                                story.copy(
                                    author = StoryAuthor(
                                        id = feed.myStoryGroup.userId,
                                        name = feed.myStoryGroup.name,
                                        username = feed.myStoryGroup.username,
                                        profilePhoto = feed.myStoryGroup.profilePhoto,
                                        college = feed.myStoryGroup.college
                                    )
                                )
                            },
                            isMyStory = true
                        )
                        // Stories and the current user load independently, in either order. The
                        // user is applied here when it has already arrived, and loadCurrentUser
                        // applies it to the stored group when it arrives later.
                        _uiState.update { state ->
                            val finalMyStoryGroup = state.currentUser?.let { user ->
                                enrichStoryGroupWithUser(enrichedMyStoryGroup, user)
                            } ?: enrichedMyStoryGroup

                            state.copy(
                                myStoryGroup = finalMyStoryGroup,
                                storyGroups = feed.cousinsStoryGroups,
                                hasActiveStories = feed.myStoryGroup.stories.isNotEmpty() || feed.cousinsStoryGroups.any { it.hasViewedAll || it.unseenCount > 0 }
                            )
                        }
                    }
                    is NetworkResult.Error -> {} // Story errors leave the current state unchanged
                    else -> {}
                }
            }
        }
    }

    fun loadInitialFeed() {
        // isLoadingInitial becomes true only when the Loading result is collected, not at launch.
        // The guard therefore blocks repeat calls only after the repository has emitted Loading.
        if (_uiState.value.isLoadingInitial) return
        viewModelScope.launch {
            feedRepository.getFeed(10, null).collect { result ->
                when (result) {
                    is NetworkResult.Loading -> {
                        _uiState.update { it.copy(isLoadingInitial = true, error = null) }
                    }
                    is NetworkResult.Success -> {
                        _uiState.update {
                            // Posts with id 0 are dropped from the first page. Paging with
                            // loadNextPage and its duplicate check rely on ids being non-zero.
                            val validPosts = result.data.posts.filter { it.id != 0L }
                            it.copy(
                                isLoadingInitial = false,
                                posts = validPosts,
                                nextBeforeId = result.data.nextBeforeId,
                                hasMore = result.data.hasMore,
                                error = null
                            )
                        }
                    }
                    is NetworkResult.Error -> {
                        Log.e("HomeFeedVM", "Initial feed load error: ${result.message}")
                        _uiState.update { it.copy(isLoadingInitial = false, error = result.message) }
                    }
                }
            }
        }
    }

    fun refreshFeed() {
        // Refresh story feed in parallel
        loadStoriesFeed()

        if (_uiState.value.isRefreshing) return
        viewModelScope.launch {
            feedRepository.getFeed(10, null).collect { result ->
                when (result) {
                    is NetworkResult.Loading -> {
                        _uiState.update { it.copy(isRefreshing = true, error = null) }
                    }
                    is NetworkResult.Success -> {
                        _uiState.update {
                            // A refresh replaces the whole list and cursor with the first page,
                            // just as the initial load does.
                            val validPosts = result.data.posts.filter { p -> p.id != 0L }
                            it.copy(
                                isRefreshing = false,
                                posts = validPosts,
                                nextBeforeId = result.data.nextBeforeId,
                                hasMore = result.data.hasMore,
                                error = null
                            )
                        }
                    }
                    is NetworkResult.Error -> {
                        _uiState.update { it.copy(isRefreshing = false, error = result.message) }
                    }
                }
            }
        }
    }

    fun loadNextPage() {
        val state = _uiState.value
        // nextBeforeId is captured here, so the request pages from the cursor seen at call time
        // even if a refresh replaces it before the request runs. A null cursor or hasMore == false
        // means the end of the feed has been reached.
        if (state.isLoadingMore || state.isLoadingInitial || !state.hasMore || state.nextBeforeId == null) return

        viewModelScope.launch {
            feedRepository.getFeed(10, beforeId = state.nextBeforeId).collect { result ->
                when (result) {
                    is NetworkResult.Loading -> {
                        _uiState.update { it.copy(isLoadingMore = true, error = null) }
                    }
                    is NetworkResult.Success -> {
                        _uiState.update { currentState ->
                            // Deduplicate posts by id before appending
                            val existingIds = currentState.posts.map { it.id }.toSet()
                            // Posts with id 0 and posts already in the list are dropped, so an
                            // overlap between pages never shows the same post twice. For example,
                            // existing ids {9, 8} and a page of {8, 7, 0} append only 7.
                            val validNewPosts = result.data.posts.filter { p ->
                                p.id != 0L && p.id !in existingIds
                            }
                            currentState.copy(
                                isLoadingMore = false,
                                posts = currentState.posts + validNewPosts,
                                nextBeforeId = result.data.nextBeforeId,
                                hasMore = result.data.hasMore,
                                error = null
                            )
                        }
                    }
                    is NetworkResult.Error -> {
                        _uiState.update { it.copy(isLoadingMore = false, error = result.message) }
                    }
                }
            }
        }
    }

    fun toggleLike(post: PostItem) {
        val postId = post.id
        // Only one like request per post can be in flight, so originalLiked and originalCount
        // below stay valid for the rollback.
        if (_uiState.value.inFlightLikePostIds.contains(postId)) return

        val originalLiked = post.likedByMe
        val originalCount = post.likesCount
        val targetLiked = !originalLiked
        // The count never goes below 0. A liked post with 5 likes becomes 4, and an unlike at 0
        // stays 0.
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
            feedRepository.toggleLike(postId, targetLiked).collect { result ->
                when (result) {
                    is NetworkResult.Loading -> {
                        // Already updated in-flight and optimistically updated
                    }
                    is NetworkResult.Success -> {
                        // The server's count replaces the optimistic count, because other users'
                        // likes may have changed it meanwhile.
                        val serverCount = result.data
                        _uiState.update { state ->
                            val updatedInFlight = state.inFlightLikePostIds - postId
                            val updatedPosts = state.posts.map {
                                if (it.id == postId) {
                                    it.copy(likedByMe = targetLiked, likesCount = serverCount)
                                } else it
                            }
                            state.copy(posts = updatedPosts, inFlightLikePostIds = updatedInFlight)
                        }
                    }
                    is NetworkResult.Error -> {
                        // Optimistic rollback on failure
                        _uiState.update { state ->
                            val updatedInFlight = state.inFlightLikePostIds - postId
                            val updatedPosts = state.posts.map {
                                if (it.id == postId) {
                                    // The rollback restores the values captured when the toggle
                                    // started, not the values in state at the time of the error.
                                    it.copy(likedByMe = originalLiked, likesCount = originalCount)
                                } else it
                            }
                            state.copy(
                                posts = updatedPosts,
                                inFlightLikePostIds = updatedInFlight,
                                snackbarMessage = result.message ?: "Could not update like"
                            )
                        }
                    }
                }
            }
        }
    }

    fun toggleSave(post: PostItem) {
        val postId = post.id
        // One save request per post is allowed in flight. originalSaved is restored if the request
        // fails.
        if (_uiState.value.inFlightSavePostIds.contains(postId)) return

        val originalSaved = post.savedByMe
        val targetSaved = !originalSaved

        // Optimistic update
        _uiState.update { state ->
            val updatedInFlight = state.inFlightSavePostIds + postId
            val updatedPosts = state.posts.map {
                if (it.id == postId) it.copy(savedByMe = targetSaved) else it
            }
            state.copy(posts = updatedPosts, inFlightSavePostIds = updatedInFlight)
        }

        viewModelScope.launch {
            feedRepository.toggleSave(postId, targetSaved).collect { result ->
                when (result) {
                    is NetworkResult.Loading -> { }
                    is NetworkResult.Success -> {
                        _uiState.update { state ->
                            val updatedInFlight = state.inFlightSavePostIds - postId
                            val updatedPosts = state.posts.map {
                                if (it.id == postId) it.copy(savedByMe = targetSaved) else it
                            }
                            state.copy(posts = updatedPosts, inFlightSavePostIds = updatedInFlight)
                        }
                    }
                    is NetworkResult.Error -> {
                        // Rollback
                        _uiState.update { state ->
                            val updatedInFlight = state.inFlightSavePostIds - postId
                            val updatedPosts = state.posts.map {
                                if (it.id == postId) it.copy(savedByMe = originalSaved) else it
                            }
                            state.copy(
                                posts = updatedPosts,
                                inFlightSavePostIds = updatedInFlight,
                                snackbarMessage = result.message ?: "Could not update save"
                            )
                        }
                    }
                }
            }
        }
    }

    fun openLikes(post: PostItem) {
        _uiState.update { it.copy(likesSheetPost = post, likes = null, isLoadingLikes = true, likesError = null) }
        viewModelScope.launch {
            feedRepository.getPostLikes(post.id).collect { result ->
                when (result) {
                    is NetworkResult.Success -> {
                        _uiState.update { it.copy(isLoadingLikes = false, likes = result.data) }
                    }
                    is NetworkResult.Error -> {
                        // Failures are shown through snackbarMessage, and likesError stays null.
                        // The sheet remains open with likes still null.
                        _uiState.update { it.copy(isLoadingLikes = false, snackbarMessage = result.message ?: "Could not load likes") }
                    }
                    else -> {}
                }
            }
        }
    }

    fun closeLikes() {
        // Closing the sheet clears the post, the list and the flags, so a later openLikes starts
        // clean.
        _uiState.update { it.copy(likesSheetPost = null, likes = null, isLoadingLikes = false, likesError = null) }
    }

    /**
     * All comment paging state is reset, so the previous post's comments and cursor never show
     * while the new post loads.
     */
    fun openComments(post: PostItem) {
        _uiState.update {
            it.copy(
                activeCommentsPost = post,
                commentsError = null,
                comments = emptyList(),
                isLoadingComments = true,
                isLoadingMoreComments = false,
                hasMoreComments = false,
                nextCommentsBeforeId = null,
                loadMoreCommentsError = null
            )
        }
        viewModelScope.launch {
            feedRepository.getPostComments(post.id).collect { result ->
                when (result) {
                    is NetworkResult.Success -> {
                        _uiState.update {
                            it.copy(
                                isLoadingComments = false,
                                comments = result.data.comments,
                                nextCommentsBeforeId = result.data.nextBeforeId,
                                hasMoreComments = result.data.hasMore
                            )
                        }
                    }
                    is NetworkResult.Error -> {
                        _uiState.update { it.copy(isLoadingComments = false, snackbarMessage = result.message ?: "Could not load comments") }
                    }
                    else -> {}
                }
            }
        }
    }

    fun loadMoreComments() {
        val state = _uiState.value
        val currentPost = state.activeCommentsPost ?: return
        // Nothing happens without an open post, a cursor, or more pages to load. A load that is
        // already running is also not repeated.
        val beforeId = state.nextCommentsBeforeId ?: return
        if (state.isLoadingMoreComments || !state.hasMoreComments) return

        viewModelScope.launch {
            feedRepository.getPostComments(currentPost.id, beforeId).collect { result ->
                when (result) {
                    is NetworkResult.Loading -> {
                        _uiState.update { it.copy(isLoadingMoreComments = true) }
                    }
                    is NetworkResult.Success -> {
                        _uiState.update {
                            it.copy(
                                isLoadingMoreComments = false,
                                comments = it.comments + result.data.comments,
                                nextCommentsBeforeId = result.data.nextBeforeId,
                                hasMoreComments = result.data.hasMore
                            )
                        }
                    }
                    is NetworkResult.Error -> {
                        _uiState.update { it.copy(isLoadingMoreComments = false, snackbarMessage = result.message ?: "Could not load more comments") }
                    }
                }
            }
        }
    }

    fun closeComments() {
        _uiState.update {
            it.copy(
                activeCommentsPost = null,
                commentsError = null,
                comments = emptyList(),
                isLoadingComments = false,
                isLoadingMoreComments = false,
                hasMoreComments = false,
                nextCommentsBeforeId = null,
                loadMoreCommentsError = null
            )
        }
    }

    fun openCommentDialog(post: PostItem) {
        // This is the same as openComments, so the dialog and the sheet share one comments state.
        openComments(post)
    }

    fun closeCommentDialog() {
        closeComments()
    }

    fun submitComment(postId: Long, text: String) {
        // Surrounding whitespace is removed before sending: "  hi " is sent as "hi".
        // Whitespace-only text is never sent.
        val trimmed = text.trim()
        if (trimmed.isBlank()) return
        if (_uiState.value.inFlightCommentPostIds.contains(postId)) return

        viewModelScope.launch {
            feedRepository.addComment(postId, trimmed).collect { result ->
                when (result) {
                    is NetworkResult.Success -> {
                        // Prepend the new comment if the comments sheet is open for this post
                        val state = _uiState.value
                        // The new comment is prepended only if the sheet is still open for the
                        // same post. Otherwise the comment is kept on the server only, and the
                        // next openComments fetches it.
                        if (state.activeCommentsPost?.id == postId) {
                            val current = state.comments
                            _uiState.update {
                                it.copy(
                                    comments = listOf(result.data) + current
                                )
                            }
                        }
                    }
                    is NetworkResult.Error -> {
                        _uiState.update { it.copy(snackbarMessage = result.message ?: "Could not add comment") }
                    }
                    else -> {}
                }
            }
        }
    }

    fun deleteComment(postId: Long, commentId: Long) {
        // A single deletingCommentId covers all comments, so only one comment deletion runs at a
        // time. The id is set when Loading arrives.
        if (_uiState.value.deletingCommentId != null) return
        viewModelScope.launch {
            feedRepository.deleteComment(commentId).collect { result ->
                when (result) {
                    is NetworkResult.Loading -> {
                        _uiState.update { it.copy(deletingCommentId = commentId) }
                    }
                    is NetworkResult.Success -> {
                        _uiState.update { state ->
                            val updatedComments = state.comments.filter { it.id != commentId }
                            state.copy(deletingCommentId = null, comments = updatedComments)
                        }
                    }
                    is NetworkResult.Error -> {
                        _uiState.update { it.copy(deletingCommentId = null, snackbarMessage = result.message ?: "Could not delete comment") }
                    }
                }
            }
        }
    }

    fun openDeleteDialog(post: PostItem) {
        _uiState.update { it.copy(deleteDialogPost = post) }
    }

    fun closeDeleteDialog() {
        _uiState.update { it.copy(deleteDialogPost = null) }
    }

    fun confirmDeletePost(postId: Long) {
        // The delete guard is per post, and the post is marked in flight once Loading arrives.
        if (_uiState.value.inFlightDeletePostIds.contains(postId)) return
        viewModelScope.launch {
            feedRepository.deletePost(postId).collect { result ->
                when (result) {
                    is NetworkResult.Loading -> {
                        _uiState.update { it.copy(inFlightDeletePostIds = it.inFlightDeletePostIds + postId) }
                    }
                    is NetworkResult.Success -> {
                        // On success the post leaves the list and the dialog closes. On error the
                        // dialog stays open so the user can retry.
                        _uiState.update { state ->
                            val updatedPosts = state.posts.filter { it.id != postId }
                            state.copy(
                                inFlightDeletePostIds = state.inFlightDeletePostIds - postId,
                                posts = updatedPosts,
                                deleteDialogPost = null
                            )
                        }
                    }
                    is NetworkResult.Error -> {
                        _uiState.update { it.copy(inFlightDeletePostIds = it.inFlightDeletePostIds - postId, snackbarMessage = result.message ?: "Could not delete post") }
                    }
                }
            }
        }
    }

    fun openReportDialog(post: PostItem) {
        _uiState.update { it.copy(reportDialogPost = post) }
    }

    fun closeReportDialog() {
        _uiState.update { it.copy(reportDialogPost = null) }
    }

    fun submitReport(postId: Long, reason: String, description: String?) {
        if (_uiState.value.inFlightReportPostIds.contains(postId)) return
        viewModelScope.launch {
            feedRepository.reportPost(postId, reason, description).collect { result ->
                when (result) {
                    is NetworkResult.Loading -> {
                        _uiState.update { it.copy(inFlightReportPostIds = it.inFlightReportPostIds + postId) }
                    }
                    is NetworkResult.Success -> {
                        // A successful report closes the dialog. On error the dialog stays open
                        // and only the message is shown.
                        _uiState.update { state ->
                            state.copy(
                                inFlightReportPostIds = state.inFlightReportPostIds - postId,
                                reportDialogPost = null,
                                snackbarMessage = "Post reported successfully."
                            )
                        }
                    }
                    is NetworkResult.Error -> {
                        _uiState.update { it.copy(inFlightReportPostIds = it.inFlightReportPostIds - postId, snackbarMessage = result.message ?: "Could not submit report") }
                    }
                }
            }
        }
    }

    /**
     * Called after a message has been shown, so the same message is not shown again.
     */
    fun clearSnackbar() {
        _uiState.update { it.copy(snackbarMessage = null) }
    }
}
