/*
 * Holds the state for a screen showing one user's public profile, with their posts, follow counts,
 * story group and block status, plus the actions taken on that user and on those posts. Every
 * change goes through the single _uiState flow via update, and the screen reads it through
 * uiState. loadProfile runs first from init: it resets the state, then starts fetches for posts,
 * block status, follow counts and stories as child coroutines of one job, so a newer load cancels
 * them all. Follow, like and save change the state before the network call and then confirm or
 * roll back. Block, crush, report and comment actions are guarded by their in-flight flags.
 */
package com.example.feature.profile.publicprofile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.example.core.api.CrushApiClient
import com.example.data.model.FollowListMode
import com.example.data.model.NetworkResult
import com.example.data.model.PostItem
import com.example.data.repository.AuthRepository
import com.example.data.repository.CrushRepository
import com.example.data.repository.FeedRepository
import com.example.data.repository.FollowRepository
import com.example.data.repository.ProfileOnboardingRepository
import com.example.data.repository.PublicProfileRepository
import com.example.data.repository.SettingsRepository
import com.example.data.repository.StoryRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.coroutines.EmptyCoroutineContext

/**
 * The user id comes from the "userId" entry of the SavedStateHandle. Repositories come from
 * singletons or are built around the shared API service.
 */
class PublicProfileViewModel(
    application: Application,
    savedStateHandle: SavedStateHandle
) : AndroidViewModel(application) {

    /**
     * Internal rather than private, so other code in the same module can reach this repository, as
     * it can feedRepository, profileRepository and _uiState.
     */
    internal val publicProfileRepository: PublicProfileRepository = PublicProfileRepository.getInstance(application)
    private val authRepository: AuthRepository = AuthRepository.getInstance(application)
    private val crushRepository: CrushRepository = CrushRepository.getInstance(application)
    internal val feedRepository: FeedRepository = FeedRepository.getInstance(application)
    private val storyRepository: StoryRepository = StoryRepository.getInstance(application)
    private val settingsRepository: SettingsRepository = SettingsRepository.getInstance(application)
    private val followRepository: FollowRepository = FollowRepository(CrushApiClient.getApiService(application))
    internal val profileRepository: ProfileOnboardingRepository = ProfileOnboardingRepository(CrushApiClient.getApiService(application))

    /**
     * The single mutable source of screen state. Every write uses update with a copy of the
     * current value, so fields the write does not name keep their values.
     */
    internal val _uiState = MutableStateFlow(PublicProfileUiState())
    val uiState: StateFlow<PublicProfileUiState> = _uiState.asStateFlow()

    /**
     * Accepts a Long, any other Number, or a numeric String, so the argument works however it was
     * stored. For example "42" gives 42, an Int 7 gives 7, "abc" gives 0 and a missing entry gives
     * 0. Zero is the "no user" value that loadProfile, blockUser, unblockUser and submitReport all
     * check for.
     */
    private val userIdArg = savedStateHandle.get<Any>("userId")?.let { raw ->
        when (raw) {
            is Long -> raw
            is Number -> raw.toLong()
            is String -> raw.toLongOrNull() ?: 0L
            else -> 0L
        }
    } ?: 0L

    // The running profile load; the posts, block, count and story fetches it starts run as its
    // children. A newer load cancels it with them, so their late answers can't overwrite the newer
    // user's state.
    private var loadJob: Job? = null

    init {
        // Loading starts when the view model is created, so the screen never has to trigger the
        // first load.
        loadProfile()
    }

    fun loadProfile(targetUserId: Long = userIdArg) {
        // Cancels the previous load and its child fetches before anything else, including the
        // early return for a zero id.
        loadJob?.cancel()
        // A zero id can't be loaded. The state goes straight to an error with no profile and no
        // posts, and no network call is made.
        if (targetUserId == 0L) {
            _uiState.update {
                it.copy(
                    isLoading = false,
                    profile = null,
                    posts = emptyList(),
                    errorMessage = "Profile not available."
                )
            }
            return
        }

        // Clears everything tied to the previous user before the new requests start, so the screen
        // never shows the old profile, posts, story or block flag while the new user loads.
        _uiState.update {
            it.copy(
                isLoading = true,
                profile = null,
                isBlocked = false,
                posts = emptyList(),
                userStoryGroup = null,
                selectedPostForDetail = null,
                errorMessage = null
            )
        }
        // The job is kept in loadJob so the helper fetches below can attach to it as children and
        // so the next call can cancel it.
        loadJob = viewModelScope.launch {
            // The profile is fetched inside the current-user collect because isSelf needs the
            // viewer's id. Each non-Loading user result starts a fresh collect of the profile
            // flow, and the outer collect waits until that inner flow ends.
            authRepository.getCurrentUser().collect { userResult ->
                if (userResult is NetworkResult.Loading) return@collect
                // Any non-Success result, such as an error, leaves currentUser null. The profile
                // still loads, with isSelf false.
                val currentUser = (userResult as? NetworkResult.Success)?.data
                publicProfileRepository.getPublicProfile(targetUserId).collect { result ->
                    when (result) {
                        is NetworkResult.Loading -> {
                            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
                        }
                        is NetworkResult.Idle -> Unit
                        is NetworkResult.Success -> {
                            val profile = result.data
                            // With a null currentUser this comparison is false, so the viewer is
                            // treated as a visitor.
                            val isSelf = currentUser?.id == profile.id
                            _uiState.update {
                                it.copy(
                                    isLoading = false,
                                    profile = profile,
                                    currentUser = currentUser,
                                    isSelf = isSelf,
                                    errorMessage = null
                                )
                            }
                            // The posts fetch runs only after the profile is known. It uses the id
                            // from the server's profile, while follow counts and stories below use
                            // the requested id.
                            loadUserPosts(profile.id)
                            // The own profile skips the blocked-users check, so isBlocked stays
                            // false from the reset above.
                            if (!isSelf) {
                                checkIfUserIsBlocked(profile.id)
                            }
                            // Counts are fetched separately and written into the profile that was
                            // just stored, so they replace whatever counts the profile response
                            // carried.
                            fetchFollowCounts(targetUserId)
                            checkUserStories(targetUserId)
                        }
                        is NetworkResult.Error -> {
                            // A failed profile fetch keeps profile null from the reset. The error
                            // message is what the screen shows instead.
                            _uiState.update {
                                it.copy(isLoading = false, errorMessage = result.userMessage)
                            }
                        }
                    }
                }
            }
        }
    }

    internal fun checkUserStories(targetUserId: Long) {
        // Passing loadJob as the context makes it this coroutine's parent, so cancelling the load
        // also stops this collect. When no load has run, EmptyCoroutineContext leaves
        // viewModelScope's own job as the parent. The same pattern is used by the posts, block and
        // follow-count fetches.
        viewModelScope.launch(loadJob ?: EmptyCoroutineContext) {
            storyRepository.getStoriesFeed().collect { result ->
                if (result is NetworkResult.Success) {
                    // The viewer's own story group is placed ahead of the others, so it is the one
                    // picked when its userId matches the target.
                    val storyGroup = (listOfNotNull(result.data.myStory) + result.data.stories)
                        .firstOrNull { it.userId == targetUserId }
                    // On every Success the group is set, even to null when no group matches, so an
                    // earlier match is cleared.
                    _uiState.update { it.copy(userStoryGroup = storyGroup) }
                }
            }
        }
    }

    internal fun loadUserPosts(targetUserId: Long) {
        // The posts spinner is turned on before launching, so the screen shows it even before the
        // first emission arrives.
        _uiState.update { it.copy(isPostsLoading = true) }
        viewModelScope.launch(loadJob ?: EmptyCoroutineContext) {
            // Loads the first 30 feed posts filtered to the target user. No further pages are
            // requested here.
            feedRepository.getFeed(limit = 30, userId = targetUserId).collect { result ->
                when (result) {
                    is NetworkResult.Loading, is NetworkResult.Idle -> Unit
                    is NetworkResult.Success -> {
                        // The fetched list replaces the posts wholesale. Any local like or save
                        // changes to the old list are dropped.
                        _uiState.update {
                            it.copy(
                                isPostsLoading = false,
                                posts = result.data.posts
                            )
                        }
                    }
                    is NetworkResult.Error -> {
                        // A posts failure writes to the same errorMessage field the profile load
                        // uses, even though the profile itself may already be on screen.
                        _uiState.update {
                            it.copy(
                                isPostsLoading = false,
                                errorMessage = result.userMessage
                            )
                        }
                    }
                }
            }
        }
    }

    internal fun checkIfUserIsBlocked(targetUserId: Long) {
        viewModelScope.launch(loadJob ?: EmptyCoroutineContext) {
            settingsRepository.getBlockedUsers().collect { result ->
                if (result is NetworkResult.Success) {
                    // Blocked status is membership of the target id in the viewer's blocked list.
                    // Error and Loading results leave the flag unchanged.
                    val isBlocked = result.data.any { it.id == targetUserId }
                    _uiState.update { it.copy(isBlocked = isBlocked) }
                }
            }
        }
    }

    internal fun fetchFollowCounts(targetUserId: Long) {
        // Fetch followers count
        viewModelScope.launch(loadJob ?: EmptyCoroutineContext) {
            // The followers count is the size of the returned list. For example, a list of 12
            // entries sets followersCount to 12.
            followRepository.getFollowList(FollowListMode.FOLLOWERS, targetUserId)
                .collect { result ->
                    if (result is NetworkResult.Success) {
                        val followersCount = result.data.size
                        // The count is applied to the profile present at that moment. If profile
                        // is null, the copy yields null and nothing changes.
                        _uiState.update { current ->
                            current.copy(
                                profile = current.profile?.copy(followersCount = followersCount)
                            )
                        }
                    }
                }
        }
        
        // Fetch following count
        viewModelScope.launch(loadJob ?: EmptyCoroutineContext) {
            // Runs in a separate coroutine from the followers fetch, so the two requests overlap
            // and may finish in either order. Each write touches only its own count field.
            followRepository.getFollowList(FollowListMode.FOLLOWING, targetUserId)
                .collect { result ->
                    if (result is NetworkResult.Success) {
                        val followingCount = result.data.size
                        _uiState.update { current ->
                            current.copy(
                                profile = current.profile?.copy(followingCount = followingCount)
                            )
                        }
                    }
                }
        }
    }

    fun openBlockConfirmDialog() {
        // Only shows the dialog. blockUser is the call that acts on it.
        _uiState.update { it.copy(showBlockConfirmDialog = true) }
    }

    fun dismissBlockConfirmDialog() {
        _uiState.update { it.copy(showBlockConfirmDialog = false) }
    }

    fun blockUser() {
        // Prefers the loaded profile's id and falls back to the navigation argument when no
        // profile has loaded yet.
        val targetUserId = _uiState.value.profile?.id ?: userIdArg
        // A zero id, or a block or unblock already running, makes this a no-op. isBlockInFlight is
        // shared by both actions, so they can't overlap.
        if (targetUserId == 0L || _uiState.value.isBlockInFlight) return

        // The confirm dialog is closed at once, not when the call finishes, so a slow request
        // doesn't leave it open.
        _uiState.update { it.copy(isBlockInFlight = true, showBlockConfirmDialog = false) }
        viewModelScope.launch {
            // Blocking goes through the public-profile repository, while unblocking uses the
            // settings repository.
            publicProfileRepository.blockUser(targetUserId).collect { result ->
                when (result) {
                    is NetworkResult.Success -> {
                        // On success isBlocked is set locally rather than re-read from the
                        // blocked-users list.
                        _uiState.update {
                            it.copy(
                                isBlockInFlight = false,
                                isBlocked = true,
                                // The viewer no longer follows a blocked account.
                                profile = it.profile?.copy(isFollowing = false),
                                showBlockConfirmDialog = false,
                                snackbarMessage = "You blocked ${it.profile?.name ?: "this user"}."
                            )
                        }
                    }
                    is NetworkResult.Error -> {
                        // On failure only the in-flight flag and the message change. isBlocked
                        // keeps its earlier value.
                        _uiState.update {
                            it.copy(
                                isBlockInFlight = false,
                                snackbarMessage = result.userMessage
                            )
                        }
                    }
                    is NetworkResult.Loading, is NetworkResult.Idle -> Unit
                }
            }
        }
    }

    fun unblockUser() {
        val targetUserId = _uiState.value.profile?.id ?: userIdArg
        if (targetUserId == 0L || _uiState.value.isBlockInFlight) return

        // Shares the in-flight flag with blockUser. The guard above rejects an unblock while a
        // block is still running, and the reverse.
        _uiState.update { it.copy(isBlockInFlight = true) }
        viewModelScope.launch {
            settingsRepository.unblockUser(targetUserId).collect { result ->
                when (result) {
                    is NetworkResult.Success -> {
                        // Only isBlocked is restored. The isFollowing value that blockUser cleared
                        // is not set back.
                        _uiState.update {
                            it.copy(
                                isBlockInFlight = false,
                                isBlocked = false,
                                snackbarMessage = "You unblocked ${it.profile?.name ?: "this user"}."
                            )
                        }
                    }
                    is NetworkResult.Error -> {
                        _uiState.update {
                            it.copy(
                                isBlockInFlight = false,
                                snackbarMessage = result.userMessage
                            )
                        }
                    }
                    is NetworkResult.Loading, is NetworkResult.Idle -> Unit
                }
            }
        }
    }

    fun openCrushConfirmDialog() {
        // The dialog is refused for the viewer's own profile, before a profile has loaded, and for
        // a blocked user. sendSecretCrush checks the same conditions again.
        if (_uiState.value.isSelf || _uiState.value.profile == null || _uiState.value.isBlocked) return
        _uiState.update { it.copy(showCrushConfirmDialog = true) }
    }

    fun dismissCrushConfirmDialog() {
        _uiState.update { it.copy(showCrushConfirmDialog = false) }
    }

    fun dismissMatchCelebration() {
        // Setting the celebration to null is what hides the match overlay.
        _uiState.update { it.copy(matchCelebration = null) }
    }

    fun sendSecretCrush() {
        // The profile is captured now, so the result handler below names and credits this user
        // even if the state changes while the request runs.
        val targetProfile = _uiState.value.profile ?: return
        if (_uiState.value.isSelf || _uiState.value.isCrushInFlight || _uiState.value.isBlocked) return

        // The dialog closes and the in-flight flag is set in one update, so a second tap can't
        // send a duplicate crush.
        _uiState.update { it.copy(showCrushConfirmDialog = false, isCrushInFlight = true) }
        viewModelScope.launch {
            crushRepository.sendSecretCrush(targetProfile.id).collect { result ->
                when (result) {
                    is NetworkResult.Success -> {
                        // isMatch decides everything below: the crush status string, whether
                        // matchId is replaced, whether a celebration is shown, and which snackbar
                        // text is used.
                        val matched = result.data.isMatch
                        // Without a match id from the server the target's id stands in for it.
                        val matchId = result.data.matchId ?: targetProfile.id
                        // For example, with isMatch true and a null server matchId for target 42,
                        // the profile becomes "matched" with matchId 42 and a celebration for 42
                        // is shown. With isMatch false it becomes "sent", keeps its old matchId,
                        // and shows no celebration.
                        _uiState.update {
                            it.copy(
                                isCrushInFlight = false,
                                showCrushConfirmDialog = false,
                                profile = it.profile?.copy(
                                    crushStatus = if (matched) "matched" else "sent",
                                    matchId = if (matched) matchId else it.profile.matchId
                                ),
                                matchCelebration = if (matched) {
                                    // The sender side uses the viewer loaded in loadProfile,
                                    // falling back to "You" and a null photo when no current user
                                    // was resolved.
                                    MatchCelebrationState(
                                        matchId = matchId,
                                        targetUserId = targetProfile.id,
                                        targetName = targetProfile.name,
                                        targetPhoto = targetProfile.profilePhoto,
                                        senderName = it.currentUser?.name ?: "You",
                                        senderPhoto = it.currentUser?.profilePhoto
                                    )
                                } else null,
                                snackbarMessage = if (matched) "It's a match with ${targetProfile.name}! 💜" else "Your secret crush was sent to ${targetProfile.name}."
                            )
                        }
                    }
                    is NetworkResult.Error -> {
                        // On failure the profile's crush status is left untouched. Only the flag
                        // is cleared and the message shown.
                        _uiState.update {
                            it.copy(
                                isCrushInFlight = false,
                                snackbarMessage = result.userMessage
                            )
                        }
                    }
                    is NetworkResult.Loading, is NetworkResult.Idle -> Unit
                }
            }
        }
    }

    fun toggleFollow() {
        val profile = _uiState.value.profile ?: return
        // A follow change is refused while another is pending, on the own profile, and for a
        // blocked user.
        if (_uiState.value.isFollowInFlight || _uiState.value.isSelf || _uiState.value.isBlocked) return
        val targetState = !profile.isFollowing
        // A null count stays null. Otherwise following adds one and unfollowing subtracts one, but
        // never below zero. For example, 10 becomes 11 on follow, 10 becomes 9 on unfollow, and 0
        // stays 0 on unfollow.
        val updatedFollowers = profile.followersCount?.let { count ->
            when {
                targetState -> count + 1
                count > 0 -> count - 1
                else -> 0
            }
        }

        // The optimistic change is written before the request, based on the profile captured
        // above.
        _uiState.update {
            it.copy(
                isFollowInFlight = true,
                profile = profile.copy(
                    isFollowing = targetState,
                    followersCount = updatedFollowers
                )
            )
        }

        // The request matches the new target state: follow when it becomes true, unfollow when it
        // becomes false.
        viewModelScope.launch {
            // Loading only keeps the in-flight flag set.
            (if (targetState) {
                publicProfileRepository.followUser(profile.id)
            } else {
                publicProfileRepository.unfollowUser(profile.id)
            }).collect { result ->
            when (result) {
                is NetworkResult.Success -> {
                    // Success keeps the optimistic values as they are. The name in the message is
                    // read from the current state, not the captured profile.
                    _uiState.update {
                        it.copy(
                            isFollowInFlight = false,
                            snackbarMessage = if (targetState) "You are now following ${it.profile?.name}." else "Unfollowed ${it.profile?.name}."
                        )
                    }
                }
                is NetworkResult.Error -> {
                    // Rollback sets isFollowing to the opposite of the target and restores the
                    // count captured before the change. Any count written by fetchFollowCounts
                    // meanwhile is replaced.
                    _uiState.update {
                        it.copy(
                            isFollowInFlight = false,
                            profile = it.profile?.copy(isFollowing = !targetState, followersCount = profile.followersCount),
                            snackbarMessage = result.userMessage
                        )
                    }
                }
                is NetworkResult.Loading -> {
                    _uiState.update { it.copy(isFollowInFlight = true) }
                }
                is NetworkResult.Idle -> Unit
            }
            }
        }
    }

    fun openReportDialog() {
        _uiState.update { it.copy(showReportDialog = true) }
    }

    fun closeReportDialog() {
        _uiState.update { it.copy(showReportDialog = false) }
    }

    fun submitReport(reason: String, description: String?) {
        // Uses the same id source as blockUser, and a zero id does nothing.
        val targetUserId = _uiState.value.profile?.id ?: userIdArg
        if (targetUserId == 0L) return

        // There is no in-flight guard here, unlike submitPostReport, so each call sends its own
        // report.
        _uiState.update { it.copy(isReportInFlight = true) }
        viewModelScope.launch {
            publicProfileRepository.reportUser(targetUserId, reason, description).collect { result ->
                when (result) {
                    is NetworkResult.Success -> {
                        // The report dialog closes only on success. On error it stays open so the
                        // user can retry.
                        _uiState.update {
                            it.copy(
                                isReportInFlight = false,
                                showReportDialog = false,
                                snackbarMessage = "Report submitted. We will review this user."
                            )
                        }
                    }
                    is NetworkResult.Error -> {
                        _uiState.update {
                            it.copy(
                                isReportInFlight = false,
                                snackbarMessage = result.userMessage
                            )
                        }
                    }
                    is NetworkResult.Loading, is NetworkResult.Idle -> Unit
                }
            }
        }
    }

    fun selectPostForDetail(post: PostItem?) {
        // Passing null clears the detail selection. Like, save and comment updates also patch this
        // copy so the detail view stays in sync with the list.
        _uiState.update { it.copy(selectedPostForDetail = post) }
    }

    fun togglePostLike(post: PostItem) {
        val postId = post.id
        // The target and count come from the post passed in, not from state. For example, an
        // unliked post with 5 likes becomes liked with 6, and a liked post with 0 likes becomes
        // unliked with 0.
        val targetLiked = !post.likedByMe
        val newCount = if (targetLiked) post.likesCount + 1 else (post.likesCount - 1).coerceAtLeast(0)

        // The optimistic change is applied to both the list entry and the selected detail copy
        // with the same id, and the post is marked as in flight.
        _uiState.update { state ->
            state.copy(
                inFlightLikePostIds = state.inFlightLikePostIds + postId,
                posts = state.posts.map {
                    if (it.id == postId) it.copy(likedByMe = targetLiked, likesCount = newCount) else it
                },
                selectedPostForDetail = state.selectedPostForDetail?.let {
                    if (it.id == postId) it.copy(likedByMe = targetLiked, likesCount = newCount) else it
                }
            )
        }

        viewModelScope.launch {
            if (targetLiked) {
                // The call chosen follows the new target value, so the request sent matches the
                // optimistic state already on screen.
                feedRepository.likePost(postId)
            } else {
                feedRepository.unlikePost(postId)
            }.collect { result ->
                when (result) {
                    is NetworkResult.Success -> {
                        // On success the server's liked flag and count replace the optimistic
                        // ones, and the post leaves the in-flight set.
                        _uiState.update { state ->
                            state.copy(
                                inFlightLikePostIds = state.inFlightLikePostIds - postId,
                                posts = state.posts.map {
                                    if (it.id == postId) {
                                        it.copy(
                                            likedByMe = result.data.liked,
                                            likesCount = result.data.likesCount
                                        )
                                    } else it
                                },
                                selectedPostForDetail = state.selectedPostForDetail?.let {
                                    if (it.id == postId) {
                                        it.copy(
                                            likedByMe = result.data.liked,
                                            likesCount = result.data.likesCount
                                        )
                                    } else it
                                }
                            )
                        }
                    }
                    is NetworkResult.Error -> {
                        // Rollback restores the liked flag and count from the post as it was
                        // passed in, not from the state before the request.
                        _uiState.update { state ->
                            val revertLiked = post.likedByMe
                            val revertCount = post.likesCount
                            state.copy(
                                inFlightLikePostIds = state.inFlightLikePostIds - postId,
                                posts = state.posts.map {
                                    if (it.id == postId) it.copy(likedByMe = revertLiked, likesCount = revertCount) else it
                                },
                                selectedPostForDetail = state.selectedPostForDetail?.let {
                                    if (it.id == postId) it.copy(likedByMe = revertLiked, likesCount = revertCount) else it
                                },
                                snackbarMessage = result.userMessage
                            )
                        }
                    }
                    is NetworkResult.Loading -> {
                        // Loading adds the id again, so the post counts as in flight while the
                        // request is pending.
                        _uiState.update { state ->
                            state.copy(inFlightLikePostIds = state.inFlightLikePostIds + postId)
                        }
                    }
                    is NetworkResult.Idle -> Unit
                }
            }
        }
    }

    fun togglePostSave(post: PostItem) {
        val postId = post.id
        // Save mirrors the like flow without a counter. Only the savedByMe flag flips
        // optimistically.
        val targetSaved = !post.savedByMe

        _uiState.update { state ->
            state.copy(
                inFlightSavePostIds = state.inFlightSavePostIds + postId,
                posts = state.posts.map {
                    if (it.id == postId) it.copy(savedByMe = targetSaved) else it
                },
                selectedPostForDetail = state.selectedPostForDetail?.let {
                    if (it.id == postId) it.copy(savedByMe = targetSaved) else it
                }
            )
        }

        viewModelScope.launch {
            if (targetSaved) {
                feedRepository.savePost(postId)
            } else {
                feedRepository.unsavePost(postId)
            }.collect { result ->
                when (result) {
                    is NetworkResult.Success -> {
                        _uiState.update { state ->
                            state.copy(
                                inFlightSavePostIds = state.inFlightSavePostIds - postId,
                                posts = state.posts.map {
                                    // The server's saved flag is the final value, even when it
                                    // differs from the requested one.
                                    if (it.id == postId) it.copy(savedByMe = result.data.saved) else it
                                },
                                selectedPostForDetail = state.selectedPostForDetail?.let {
                                    if (it.id == postId) it.copy(savedByMe = result.data.saved) else it
                                }
                            )
                        }
                    }
                    is NetworkResult.Error -> {
                        // Rollback restores the saved flag from the post as it was passed in.
                        _uiState.update { state ->
                            val revertSaved = post.savedByMe
                            state.copy(
                                inFlightSavePostIds = state.inFlightSavePostIds - postId,
                                posts = state.posts.map {
                                    if (it.id == postId) it.copy(savedByMe = revertSaved) else it
                                },
                                selectedPostForDetail = state.selectedPostForDetail?.let {
                                    if (it.id == postId) it.copy(savedByMe = revertSaved) else it
                                },
                                snackbarMessage = result.userMessage
                            )
                        }
                    }
                    is NetworkResult.Loading -> {
                        // As with likes, Loading puts the id back into the in-flight set.
                        _uiState.update { state ->
                            state.copy(inFlightSavePostIds = state.inFlightSavePostIds + postId)
                        }
                    }
                    is NetworkResult.Idle -> Unit
                }
            }
        }
    }

    fun openCommentDialog(post: PostItem) {
        // The dialog is driven by this field: a post opens it and null closes it, as on a
        // successful comment.
        _uiState.update { it.copy(activeCommentPost = post) }
    }

    fun closeCommentDialog() {
        _uiState.update { it.copy(activeCommentPost = null) }
    }

    fun submitComment(postId: Long, commentText: String) {
        // Text is trimmed before both the check and the send, so "  hi " is posted as "hi" and
        // whitespace-only input sends nothing.
        val cleaned = commentText.trim()
        if (cleaned.isBlank() || _uiState.value.isCommentInFlight) return

        // One comment request at a time across all posts, because the flag is a single Boolean
        // rather than a per-post set.
        _uiState.update { it.copy(isCommentInFlight = true) }
        viewModelScope.launch {
            feedRepository.addComment(postId, cleaned).collect { result ->
                when (result) {
                    is NetworkResult.Success -> {
                        // The comment count is bumped locally by one on the matching list entry
                        // and detail copy, and the comment dialog closes. The posts are not
                        // re-fetched.
                        _uiState.update {
                            it.copy(
                                isCommentInFlight = false,
                                activeCommentPost = null,
                                posts = it.posts.map { post ->
                                    if (post.id == postId) {
                                        post.copy(commentsCount = post.commentsCount + 1)
                                    } else post
                                },
                                selectedPostForDetail = it.selectedPostForDetail?.let { post ->
                                    if (post.id == postId) {
                                        post.copy(commentsCount = post.commentsCount + 1)
                                    } else post
                                },
                                snackbarMessage = "Comment posted."
                            )
                        }
                    }
                    is NetworkResult.Error -> {
                        // On failure the dialog stays open, because activeCommentPost is not
                        // cleared.
                        _uiState.update {
                            it.copy(isCommentInFlight = false, snackbarMessage = result.userMessage)
                        }
                    }
                    is NetworkResult.Loading, is NetworkResult.Idle -> Unit
                }
            }
        }
    }

    fun openReportPostDialog(post: PostItem) {
        _uiState.update { it.copy(activeReportPost = post) }
    }

    fun closeReportPostDialog() {
        _uiState.update { it.copy(activeReportPost = null) }
    }

    fun submitPostReport(postId: Long, reason: String, description: String?) {
        // A single flag allows one post report at a time, and the reason is sent unchecked.
        if (_uiState.value.isPostReportInFlight) return

        _uiState.update { it.copy(isPostReportInFlight = true) }
        viewModelScope.launch {
            feedRepository.reportPost(postId, reason, description).collect { result ->
                when (result) {
                    is NetworkResult.Success -> {
                        // Success closes the post-report dialog by clearing activeReportPost. On
                        // error it stays open.
                        _uiState.update {
                            it.copy(
                                isPostReportInFlight = false,
                                activeReportPost = null,
                                snackbarMessage = "Thank you for your report. We will review it shortly."
                            )
                        }
                    }
                    is NetworkResult.Error -> {
                        _uiState.update {
                            it.copy(isPostReportInFlight = false, snackbarMessage = result.userMessage)
                        }
                    }
                    is NetworkResult.Loading, is NetworkResult.Idle -> Unit
                }
            }
        }
    }

    fun openDeletePostDialog(post: PostItem) {
        // Holding the post in activeDeletePost is what keeps the delete confirmation shown.
        _uiState.update { it.copy(activeDeletePost = post) }
    }

    fun closeDeletePostDialog() {
        _uiState.update { it.copy(activeDeletePost = null) }
    }

    fun deletePost(postId: Long) {
        // Only one delete may run at a time, while the id is also kept in inFlightDeletePostIds so
        // its entry can be marked as pending.
        if (_uiState.value.isDeletePostInFlight) return
        _uiState.update {
            it.copy(
                isDeletePostInFlight = true,
                inFlightDeletePostIds = it.inFlightDeletePostIds + postId
            )
        }

        viewModelScope.launch {
            // Every result of the delete flow goes to DeletePostCollector, given this view model
            // and the post id.
            feedRepository.deletePost(postId).collect(DeletePostCollector(this@PublicProfileViewModel, postId))
        }
    }

    /**
     * Only the snackbar message is cleared here. errorMessage stays as it is.
     */
    fun clearSnackbar() {
        // Resetting the message to null lets the same text show again on a later action.
        _uiState.update { it.copy(snackbarMessage = null) }
    }
}
