/*
 * Drives a full-screen story viewer: one StoryViewerUiState in a StateFlow holds a list of
 * per-user story groups plus a current group index and story index. Groups come from the caller
 * through initialize, or from the repository feed through loadFeedAndSelect. Each time the current
 * story changes, onStoryChanged resets progress, records a view, fetches engagement counts and,
 * for non-video stories, starts a ticking timer that calls advanceNext when progress reaches 1.
 * Video stories are timed through onVideoReady, updateVideoProgress and onVideoCompleted. Pausing,
 * the engagement sheet and the delete dialog all hold progress still, and likes are applied at
 * once, then replaced or reverted by the server result.
 */
package com.example.feature.story

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.NetworkResult
import com.example.data.model.StoryAuthor
import com.example.data.model.StoryItem
import com.example.data.model.StoryUserGroup
import com.example.data.model.User
import com.example.data.repository.AuthRepository
import com.example.data.repository.StoryRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Every coroutine here runs in viewModelScope, so none outlives the ViewModel.
 */
class StoryViewerViewModel(application: Application) : AndroidViewModel(application) {

    private val storyRepository = StoryRepository.getInstance(application)
    private val authRepository = AuthRepository.getInstance(application)

    /**
     * All changes go through update with copy, so each write replaces the whole state object.
     */
    private val _uiState = MutableStateFlow(StoryViewerUiState())
    val uiState: StateFlow<StoryViewerUiState> = _uiState.asStateFlow()

    /**
     * The one running timer coroutine; startProgressTimer cancels it before launching another, so
     * only one timer advances progress at a time.
     */
    private var progressJob: Job? = null
    /**
     * The automatic engagement fetch for the current story; navigation cancels it so a late result
     * for a story already left is dropped.
     */
    private var engagementJob: Job? = null
    /**
     * Used for stories that are not videos: 5000 ms with 50 ms ticks gives 100 ticks of 0.01 each.
     */
    private val standardDurationMs = 5000L
    private val updateIntervalMs = 50L
    /**
     * Duration last given to the timer; setPaused resumes with it, and a video timer started
     * without an explicit duration reuses it.
     */
    private var currentStoryDurationMs = standardDurationMs

    /**
     * Runs at construction, so initialize may be called before user details have arrived; both
     * paths merge those details into the user's own group.
     */
    init {
        loadCurrentUserInfo()
    }

    /**
     * Every Success emission writes the user fields and re-enriches groups already in state, so
     * details that arrive after groups were set still reach them; other results are ignored.
     */
    private fun loadCurrentUserInfo() {
        viewModelScope.launch {
            authRepository.getCurrentUser().collect { result ->
                if (result is NetworkResult.Success) {
                    val user = result.data
                    // A missing id becomes 0, which the code treats as no id.
                    val currentUserId = user.id ?: 0L
                    _uiState.update { currentState ->
                        currentState.copy(
                            currentUserId = currentUserId,
                            currentUserName = user.name,
                            currentUserUsername = user.username,
                            currentUserPhoto = user.profilePhoto,
                            currentUserCollege = user.college,
                            storyGroups = currentState.storyGroups.map { group ->
                                if (group.isCurrentUser || (currentUserId != 0L && group.userId == currentUserId)) {
                                    // The non-zero check keeps a group with userId 0 from matching
                                    // a user whose id is missing; a group flagged isCurrentUser is
                                    // enriched regardless of ids.
                                    enrichStoryGroupWithUser(group, user)
                                } else {
                                    group
                                }
                            }
                        )
                    }
                }
            }
        }
    }

    /**
     * Non-blank user values win over the group's own values, and the result is always flagged
     * isCurrentUser. For the name, a blank user name falls back to the group name unless that is
     * blank or "User", in which case it becomes "You".
     */
    private fun enrichStoryGroupWithUser(group: StoryUserGroup, user: User): StoryUserGroup {
        val resolvedName = when {
            !user.name.isNullOrBlank() -> user.name
            group.name != "User" && !group.name.isNullOrBlank() -> group.name
            else -> "You"
        }
        val resolvedUsername = if (!user.username.isNullOrBlank()) user.username else group.username
        val resolvedPhoto = if (!user.profilePhoto.isNullOrBlank()) user.profilePhoto else group.profilePhoto
        val resolvedCollege = if (!user.college.isNullOrBlank()) user.college else group.college
        // The group's id is kept when non-zero; the user id is used only to fill a 0, and both
        // missing leaves 0.
        val resolvedUserId = if (group.userId != 0L) group.userId else (user.id ?: 0L)

        return group.copy(
            userId = resolvedUserId,
            name = resolvedName,
            username = resolvedUsername,
            profilePhoto = resolvedPhoto,
            college = resolvedCollege,
            stories = group.stories.map { story ->
                if (story.author == null) {
                    // Stories with no author get one built from the resolved values; stories that
                    // already have an author are left as they are.
                    story.copy(
                        author = StoryAuthor(
                            id = resolvedUserId,
                            name = resolvedName,
                            username = resolvedUsername,
                            profilePhoto = resolvedPhoto,
                            college = resolvedCollege
                        )
                    )
                } else {
                    story
                }
            },
            isCurrentUser = true
        )
    }

    /**
     * Initializes the viewer with a specific story group list and set of indices.
     */
    fun initialize(
        groups: List<StoryUserGroup>,
        initialGroupIndex: Int = 0,
        initialStoryIndex: Int = 0,
        targetUserId: Long? = null,
        targetStoryId: Long? = null
    ) {
        // A non-empty list is used as given; an empty one makes the viewer fetch the feed itself.
        if (groups.isNotEmpty()) {
            // Enrich passed groups with loaded current user info
            val enrichedGroups = groups.map { group ->
                if (group.isCurrentUser && _uiState.value.currentUserName != null) {
                    // Applied only once the user name is loaded. Unlike enrichStoryGroupWithUser,
                    // username and photo are replaced whenever non-null, even if blank, and
                    // college and story authors are not touched.
                    group.copy(
                        name = _uiState.value.currentUserName?.takeIf { it.isNotBlank() } ?: group.name,
                        username = _uiState.value.currentUserUsername ?: group.username,
                        profilePhoto = _uiState.value.currentUserPhoto ?: group.profilePhoto
                    )
                } else {
                    group
                }
            }
            // coerceIn is safe here because the list is non-empty; for example, index 7 with 3
            // groups becomes 2 and -1 becomes 0.
            var groupIndex = initialGroupIndex.coerceIn(0, enrichedGroups.size - 1)
            var storyIndex = initialStoryIndex

            // A positive target id overrides the index only when a group matches; the
            // isCurrentUser clause finds the user's own group even if its userId was never filled
            // in.
            if (targetUserId != null && targetUserId > 0L) {
                val foundGroupIndex = enrichedGroups.indexOfFirst {
                    it.userId == targetUserId || (it.isCurrentUser && targetUserId == _uiState.value.currentUserId)
                }
                if (foundGroupIndex >= 0) {
                    groupIndex = foundGroupIndex
                }
            }

            val targetGroup = enrichedGroups[groupIndex]
            // The target story is searched only inside the group chosen above, not across all
            // groups.
            if (targetStoryId != null && targetStoryId > 0L) {
                val foundStoryIndex = targetGroup.stories.indexOfFirst { it.id == targetStoryId }
                if (foundStoryIndex >= 0) {
                    storyIndex = foundStoryIndex
                }
            }
            // The upper bound is floored at 0 because coerceIn throws when max is below min; 3
            // stories and index 5 give 2, and an empty story list gives 0.
            val finalStoryIndex = storyIndex.coerceIn(0, (targetGroup.stories.size - 1).coerceAtLeast(0))

            // Pause, progress and finished flags are reset so a viewer reused for a new list
            // starts fresh.
            _uiState.update {
                it.copy(
                    storyGroups = enrichedGroups,
                    currentGroupIndex = groupIndex,
                    currentStoryIndex = finalStoryIndex,
                    isPaused = false,
                    storyProgress = 0f,
                    isLoading = false,
                    isFinished = false
                )
            }
            // Called after the write because it reads the current story from state.
            onStoryChanged()
        } else {
            // No stories passed: load the feed from the API dynamically!
            loadFeedAndSelect(targetUserId, targetStoryId, initialGroupIndex, initialStoryIndex)
        }
    }

    /**
     * Fetches the stories feed directly and selects the matching user/story index!
     */
    fun loadFeedAndSelect(
        targetUserId: Long? = null,
        targetStoryId: Long? = null,
        initialGroupIndex: Int = 0,
        initialStoryIndex: Int = 0
    ) {
        // Set before the launch so loading shows at once, not only after the first emission.
        _uiState.update { it.copy(isLoading = true) }
        viewModelScope.launch {
            // The current user id is read once, as it stands now; user details that arrive later
            // do not change this request or the isCurrentUser match below.
            val uid = _uiState.value.currentUserId
            storyRepository.getStoriesFeed(uid).collect { result ->
                if (result is NetworkResult.Success) {
                    val feed = result.data
                    val allGroups = mutableListOf<StoryUserGroup>()
                    // The user's own group goes first and is flagged isCurrentUser, so with the
                    // default index 0 the viewer opens on the user's own stories when there are
                    // any.
                    feed.myStory?.let { allGroups.add(it.copy(isCurrentUser = true)) }
                    allGroups.addAll(feed.stories)

                    // return@collect ends only this emission; a later Success from the same flow
                    // is still handled.
                    if (allGroups.isEmpty()) {
                        _uiState.update { it.copy(isLoading = false, isFinished = true) }
                        return@collect
                    }

                    // Same selection rules as initialize: clamp, then a positive target user id,
                    // then a positive target story id within the chosen group.
                    var groupIndex = initialGroupIndex.coerceIn(0, allGroups.size - 1)
                    var storyIndex = initialStoryIndex

                    if (targetUserId != null && targetUserId > 0L) {
                        val foundGroupIndex = allGroups.indexOfFirst {
                            it.userId == targetUserId || (it.isCurrentUser && targetUserId == uid)
                        }
                        if (foundGroupIndex >= 0) {
                            groupIndex = foundGroupIndex
                        }
                    }

                    val targetGroup = allGroups[groupIndex]
                    if (targetStoryId != null && targetStoryId > 0L) {
                        val foundStoryIndex = targetGroup.stories.indexOfFirst { it.id == targetStoryId }
                        if (foundStoryIndex >= 0) {
                            storyIndex = foundStoryIndex
                        }
                    }
                    val finalStoryIndex = storyIndex.coerceIn(0, (targetGroup.stories.size - 1).coerceAtLeast(0))

                    // Feed groups are stored as received; user details merge into them only if
                    // getCurrentUser emits again later. Each Success emission resets indices and
                    // progress to the target.
                    _uiState.update {
                        it.copy(
                            storyGroups = allGroups,
                            currentGroupIndex = groupIndex,
                            currentStoryIndex = finalStoryIndex,
                            isPaused = false,
                            storyProgress = 0f,
                            isLoading = false,
                            isFinished = false
                        )
                    }
                    onStoryChanged()
                } else if (result is NetworkResult.Error) {
                    // Results that are neither Success nor Error leave state unchanged, so
                    // isLoading stays true until one of those arrives.
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            isFinished = true,
                            errorMessage = result.userMessage
                        )
                    }
                }
            }
        }
    }

    /**
     * Debug log of the current story; group fields are preferred over the story's own user id and
     * author fields.
     */
    private fun logSafeDiagnostics() {
        val story = _uiState.value.currentStory
        val group = _uiState.value.currentGroup
        Log.d(
            "CRUSH_STORY_DIAGNOSTICS",
            """
            === SAFE STORY VIEWER DIAGNOSTIC ===
            story.id: ${story?.id}
            story.type: ${story?.type}
            story.mediaUrl: ${story?.mediaUrl}
            story.textContent: ${story?.textContent}
            story.user.id: ${group?.userId ?: story?.userId}
            story.user.name: ${group?.name ?: story?.author?.name}
            story.user.username: ${group?.username ?: story?.author?.username}
            final resolved media URL: ${story?.mediaUrl}
            =====================================
            """.trimIndent()
        )
    }

    /**
     * Entry point after every change of current story. It returns without effect when there is no
     * current story. Engagement is cleared so the previous story's counts are not shown while the
     * new fetch runs.
     */
    private fun onStoryChanged() {
        val story = _uiState.value.currentStory ?: return
        logSafeDiagnostics()
        
        // Reset progress and clear any old engagement data
        _uiState.update {
            it.copy(
                storyProgress = 0f,
                engagement = null,
                engagementErrorMessage = null
            )
        }

        // Runs after the reset above; it reads ownership from state, which by now describes the
        // new story.
        markStoryViewed(story.id)
        loadEngagementForCurrentStory(story.id)

        // Video stories wait for the player to report a duration through onVideoReady before any
        // timer runs.
        if (!story.isVideo) {
            startProgressTimer()
        }
    }

    /**
     * A non-positive duration falls back to 15000 ms, giving ticks of 50/15000 each.
     */
    fun onVideoReady(durationMs: Long) {
        val duration = if (durationMs > 0L) durationMs else 15000L
        startProgressTimer(duration)
    }

    /**
     * Owners get the full engagement object in state; other viewers only get the refreshed counts
     * on the story itself. The id check skips the count update when the current story is no longer
     * the one fetched.
     */
    private fun loadEngagementForCurrentStory(storyId: Long) {
        engagementJob?.cancel()
        engagementJob = viewModelScope.launch {
            storyRepository.getStoryEngagement(storyId).collect { result ->
                if (result is NetworkResult.Success) {
                    val engagement = result.data
                    updateCurrentStoryLocally { 
                        if (it.id == storyId) {
                            it.copy(
                                viewsCount = engagement.viewsCount,
                                likesCount = engagement.likesCount,
                                likedByMe = engagement.likedByMe
                            )
                        } else it
                    }
                    if (_uiState.value.isCurrentStoryOwner) {
                        _uiState.update { it.copy(engagement = engagement) }
                    }
                }
            }
        }
    }

    /**
     * The old timer is cancelled before the early return, so pausing or opening an overlay leaves
     * no timer behind. A custom duration wins; otherwise videos reuse the last duration and other
     * stories use 5000 ms.
     */
    fun startProgressTimer(customDurationMs: Long? = null) {
        progressJob?.cancel()
        
        if (_uiState.value.isPaused || _uiState.value.showEngagementSheet || _uiState.value.showDeleteDialog) {
            return
        }

        val story = _uiState.value.currentStory ?: return
        val duration = customDurationMs ?: (if (story.isVideo) currentStoryDurationMs else standardDurationMs)
        currentStoryDurationMs = duration

        progressJob = viewModelScope.launch {
            // Each tick adds a share of the whole: 50/5000 = 0.01, so about 100 ticks; for a 15000
            // ms video it is 1/300.
            val increment = updateIntervalMs.toFloat() / duration
            
            // The condition reads state every tick, so if progress is already 1 when the timer
            // starts, the loop ends without advancing.
            while (_uiState.value.storyProgress < 1f) {
                delay(updateIntervalMs)
                // Ticks while paused or while an overlay is open leave the progress unchanged
                if (!_uiState.value.isPaused && !_uiState.value.showEngagementSheet && !_uiState.value.showDeleteDialog) {
                    // Progress is read from state, not held locally, so a resumed timer carries on
                    // from where it stopped, and values written by updateVideoProgress feed into
                    // it too.
                    val nextProgress = (_uiState.value.storyProgress + increment).coerceAtMost(1f)
                    _uiState.update { it.copy(storyProgress = nextProgress) }

                    if (nextProgress >= 1f) {
                        // advanceNext cancels this same job and may launch the next timer;
                        // returning ends this loop so it never ticks the next story.
                        advanceNext()
                        return@launch
                    }
                }
            }
        }
    }

    /**
     * Pausing only sets the flag, and the running loop then skips its ticks. Resuming restarts the
     * timer with the last duration. A video is restarted only once progress is above 0, so a video
     * not yet ready still waits for onVideoReady. The timer still refuses to start while an
     * overlay flag is set.
     */
    fun setPaused(paused: Boolean) {
        _uiState.update { it.copy(isPaused = paused) }
        if (!paused) {
            val story = _uiState.value.currentStory
            if (story != null && (!story.isVideo || _uiState.value.storyProgress > 0f)) {
                startProgressTimer(currentStoryDurationMs)
            }
        }
    }

    /**
     * Progress is the played fraction, clamped; 3000 of 12000 ms gives 0.25. A non-positive
     * duration is ignored. Reaching 1 here does not advance; that comes from onVideoCompleted or
     * the timer.
     */
    fun updateVideoProgress(currentPositionMs: Long, durationMs: Long) {
        if (durationMs > 0L) {
            val progress = (currentPositionMs.toFloat() / durationMs).coerceIn(0f, 1f)
            _uiState.update { it.copy(storyProgress = progress) }
        }
    }

    fun onVideoCompleted() {
        advanceNext()
    }

    /**
     * Order is: next story in the group, then the first story of the next group, then finished.
     * Finishing leaves the indices where they were, and with no current group the viewer finishes
     * at once.
     */
    fun advanceNext() {
        progressJob?.cancel()
        engagementJob?.cancel()
        val state = _uiState.value
        val currentGroup = state.currentGroup ?: run {
            _uiState.update { it.copy(isFinished = true) }
            return
        }

        if (state.currentStoryIndex < currentGroup.stories.size - 1) {
            // Next story in same group
            _uiState.update {
                it.copy(
                    currentStoryIndex = state.currentStoryIndex + 1,
                    storyProgress = 0f
                )
            }
            onStoryChanged()
        } else {
            // Move to next user group
            if (state.currentGroupIndex < state.storyGroups.size - 1) {
                _uiState.update {
                    it.copy(
                        currentGroupIndex = state.currentGroupIndex + 1,
                        currentStoryIndex = 0,
                        storyProgress = 0f
                    )
                }
                onStoryChanged()
            } else {
                // That's it! Finished!
                _uiState.update { it.copy(isFinished = true) }
            }
        }
    }

    /**
     * Order is: previous story in the group, then the last story of the previous group, then a
     * restart of the current story.
     */
    fun advancePrevious() {
        progressJob?.cancel()
        engagementJob?.cancel()
        val state = _uiState.value

        if (state.currentStoryIndex > 0) {
            // Previous story in same group
            _uiState.update {
                it.copy(
                    currentStoryIndex = state.currentStoryIndex - 1,
                    storyProgress = 0f
                )
            }
            onStoryChanged()
        } else {
            // Move to previous user group, or restart current story if it's the first!
            if (state.currentGroupIndex > 0) {
                val prevGroupIdx = state.currentGroupIndex - 1
                val prevGroup = state.storyGroups[prevGroupIdx]
                // A previous group with no stories gives index 0.
                val lastStoryIdx = (prevGroup.stories.size - 1).coerceAtLeast(0)
                _uiState.update {
                    it.copy(
                        currentGroupIndex = prevGroupIdx,
                        currentStoryIndex = lastStoryIdx,
                        storyProgress = 0f
                    )
                }
                onStoryChanged()
            } else {
                // It's the very first story! Just restart the progress bar of current story
                _uiState.update { it.copy(storyProgress = 0f) }
                // Only the timer restarts here, without onStoryChanged, so no new view or
                // engagement request is made for the same story.
                startProgressTimer()
            }
        }
    }

    /**
     * Story ids already viewed in this ViewModel are skipped, so going back to a story does not
     * call the API again. The id stays marked locally whatever the request returns, since its
     * results are ignored.
     */
    private fun markStoryViewed(storyId: Long) {
        if (_uiState.value.isCurrentStoryOwner) return // Don't track views for own self-preview
        
        val alreadyViewed = _uiState.value.viewedStoryIds.contains(storyId)
        if (!alreadyViewed) {
            // Record the view locally
            _uiState.update { it.copy(viewedStoryIds = it.viewedStoryIds + storyId) }
            // Hit API in background
            viewModelScope.launch {
                storyRepository.viewStory(storyId).collect { }
            }
        }
    }

    /**
     * The isLiking guard allows one like request at a time, and owners cannot like their own
     * story.
     */
    fun toggleLike() {
        val story = _uiState.value.currentStory ?: return
        if (_uiState.value.isCurrentStoryOwner || _uiState.value.isLiking) return

        // Save current state to rollback if needed
        val oldLiked = story.likedByMe
        val oldCount = story.likesCount
        val newLiked = !oldLiked
        // Unliking at 0 stays at 0 rather than going negative; liking at 4 gives 5.
        val newCount = if (newLiked) oldCount + 1 else (oldCount - 1).coerceAtLeast(0)

        // Optimistic UI Update
        updateCurrentStoryLocally {
            it.copy(likesCount = newCount, likedByMe = newLiked)
        }
        _uiState.update { it.copy(isLiking = true) }

        viewModelScope.launch {
            storyRepository.likeStory(story.id).collect { result ->
                if (result is NetworkResult.Success) {
                    // The server's liked flag and count replace the optimistic values, if the
                    // liked story is still the current one.
                    val (backendLiked, backendCount) = result.data
                    updateCurrentStoryLocally {
                        if (it.id == story.id) it.copy(likesCount = backendCount, likedByMe = backendLiked) else it
                    }
                    _uiState.update { it.copy(isLiking = false) }
                } else if (result is NetworkResult.Error) {
                    // Failed: Revert optimistic update, on the liked story only
                    updateCurrentStoryLocally {
                        if (it.id == story.id) it.copy(likesCount = oldCount, likedByMe = oldLiked) else it
                    }
                    // The error message stays in state until clearSnackbar resets it.
                    _uiState.update { it.copy(isLiking = false, errorMessage = result.userMessage) }
                }
            }
        }
    }

    /**
     * Pauses first, then shows the sheet and fetches engagement. This request is separate from
     * engagementJob, so navigation does not cancel it. Unlike the automatic fetch, it stores the
     * engagement object for any viewer, not only the owner.
     */
    fun openEngagementSheet() {
        val story = _uiState.value.currentStory ?: return
        setPaused(true)
        _uiState.update { it.copy(showEngagementSheet = true, isLoadingEngagement = true, engagementErrorMessage = null) }

        viewModelScope.launch {
            storyRepository.getStoryEngagement(story.id).collect { result ->
                if (result is NetworkResult.Success) {
                    val engagement = result.data
                    updateCurrentStoryLocally { 
                        if (it.id == story.id) {
                            it.copy(
                                viewsCount = engagement.viewsCount,
                                likesCount = engagement.likesCount,
                                likedByMe = engagement.likedByMe
                            )
                        } else it
                    }
                    _uiState.update {
                        it.copy(
                            isLoadingEngagement = false,
                            engagement = engagement,
                            engagementErrorMessage = null
                        )
                    }
                } else if (result is NetworkResult.Error) {
                    _uiState.update {
                        it.copy(
                            isLoadingEngagement = false,
                            engagementErrorMessage = result.userMessage
                        )
                    }
                }
            }
        }
    }

    /**
     * The sheet flag is cleared before resuming, because startProgressTimer returns early while
     * the sheet is showing.
     */
    fun closeEngagementSheet() {
        _uiState.update { it.copy(showEngagementSheet = false) }
        setPaused(false)
    }

    fun showDeleteConfirmation() {
        setPaused(true)
        _uiState.update { it.copy(showDeleteDialog = true) }
    }

    /**
     * The dialog flag is cleared first for the same reason as closeEngagementSheet.
     */
    fun hideDeleteConfirmation() {
        _uiState.update { it.copy(showDeleteDialog = false) }
        setPaused(false)
    }

    /**
     * The story to delete is captured now. On success, onDeleted runs before the story is removed
     * from state, so at that point the state still points at the deleted story. On error, the
     * dialog closes and playback resumes, with the flag cleared before setPaused.
     */
    fun confirmDeleteStory(onDeleted: () -> Unit) {
        val story = _uiState.value.currentStory ?: return
        _uiState.update { it.copy(isDeleting = true) }

        viewModelScope.launch {
            storyRepository.deleteStory(story.id).collect { result ->
                if (result is NetworkResult.Success) {
                    // The dialog paused playback: the story shown next plays again.
                    _uiState.update { it.copy(isDeleting = false, showDeleteDialog = false, isPaused = false) }
                    onDeleted()
                    removeCurrentStoryFromState()
                } else if (result is NetworkResult.Error) {
                    _uiState.update {
                        it.copy(
                            isDeleting = false,
                            showDeleteDialog = false,
                            errorMessage = result.userMessage
                        )
                    }
                    setPaused(false)
                }
            }
        }
    }

    /**
     * Removing by index leaves the same index on the following item. With 4 stories, deleting
     * index 1 shows the former index 2; deleting index 3 clamps to 2. An emptied group is removed
     * the same way: deleting group 1 of 3 shows the former group 2, and deleting group 2 of 3
     * falls back to group 1, starting at its first story.
     */
    private fun removeCurrentStoryFromState() {
        val state = _uiState.value
        val group = state.currentGroup ?: run {
            _uiState.update { it.copy(isFinished = true) }
            return
        }

        val updatedStories = group.stories.filterIndexed { index, _ -> index != state.currentStoryIndex }
        if (updatedStories.isEmpty()) {
            // Remove group and jump to next group
            val updatedGroups = state.storyGroups.filterIndexed { index, _ -> index != state.currentGroupIndex }
            // With nothing left the viewer finishes, and the group list is left unchanged.
            if (updatedGroups.isEmpty()) {
                _uiState.update { it.copy(isFinished = true) }
            } else {
                val nextGroupIdx = state.currentGroupIndex.coerceAtMost(updatedGroups.size - 1)
                _uiState.update {
                    it.copy(
                        storyGroups = updatedGroups,
                        currentGroupIndex = nextGroupIdx,
                        currentStoryIndex = 0,
                        storyProgress = 0f
                    )
                }
                onStoryChanged()
            }
        } else {
            // There are more stories in this group
            val nextStoryIdx = state.currentStoryIndex.coerceAtMost(updatedStories.size - 1)
            val updatedGroups = state.storyGroups.toMutableList()
            updatedGroups[state.currentGroupIndex] = group.copy(stories = updatedStories)
            _uiState.update {
                it.copy(
                    storyGroups = updatedGroups,
                    currentStoryIndex = nextStoryIdx,
                    storyProgress = 0f
                )
            }
            onStoryChanged()
        }
    }

    /**
     * The transform is applied only to the story at the current indices, so callers compare ids to
     * make sure it is the story they mean. The new lists are built from a snapshot read before the
     * update.
     */
    private fun updateCurrentStoryLocally(transform: (StoryItem) -> StoryItem) {
        val state = _uiState.value
        val group = state.currentGroup ?: return
        val story = state.currentStory ?: return
        val updatedStories = group.stories.toMutableList()
        if (state.currentStoryIndex in updatedStories.indices) {
            updatedStories[state.currentStoryIndex] = transform(story)
            val updatedGroups = state.storyGroups.toMutableList()
            updatedGroups[state.currentGroupIndex] = group.copy(stories = updatedStories)
            _uiState.update { it.copy(storyGroups = updatedGroups) }
        }
    }

    /**
     * Clears only errorMessage; engagementErrorMessage is reset by the engagement paths.
     */
    fun clearSnackbar() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    /**
     * viewModelScope is cancelled when the ViewModel is cleared, which also ends the other
     * coroutines launched here.
     */
    override fun onCleared() {
        progressJob?.cancel()
        super.onCleared()
    }
}
