/*
 * Holds the profile screen's state in one StateFlow, which several coroutines update with update
 * and copy so that each changes only its own fields. Loading runs at creation and on refresh. It
 * starts four concurrent collectors: current user, gallery photos, follower list and following
 * list. Each Success from the user collector also starts a feed load that keeps only the user's
 * own posts. Likes change the UI at once and are put back if the request returns Error, while
 * deletes change state only after Success.
 */
package com.example.feature.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.core.api.CrushApiClient
import com.example.data.model.FollowListMode
import com.example.data.model.NetworkResult
import com.example.data.model.PostItem
import com.example.data.repository.AuthRepository
import com.example.data.repository.FeedRepository
import com.example.data.repository.FollowRepository
import com.example.data.repository.ProfileOnboardingRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel(application: Application) : AndroidViewModel(application) {
    private val authRepository = AuthRepository.getInstance(application)
    private val followRepository = FollowRepository.create(application)
    private val feedRepository = FeedRepository(CrushApiClient.getApiService(application))
    private val profileRepository = ProfileOnboardingRepository(CrushApiClient.getApiService(application))

    private val _uiState = MutableStateFlow(ProfileUiState())
    val uiState: StateFlow<ProfileUiState> = _uiState.asStateFlow()

    init {
        loadProfileData()
    }

    /**
     * isRefreshing is cleared only by the user collector's Success or Error branch, so it stays
     * true until getCurrentUser emits one of those.
     */
    fun refresh() {
        _uiState.update { it.copy(isRefreshing = true) }
        loadProfileData()
    }

    // Passing null closes the opened post.
    fun selectPost(post: PostItem?) {
        _uiState.update { it.copy(selectedPost = post) }
    }

    fun loadProfileData() {
        viewModelScope.launch {
            _uiState.update {
                // The full loading state shows only while no user is known yet. A refresh of a
                // loaded profile keeps the content and relies on isRefreshing instead.
                it.copy(
                    isLoading = it.currentUser == null,
                    errorMessage = null
                )
            }

            // These child coroutines run concurrently under the outer launch and write to the same
            // state, so their fields are merged by update and not overwritten.
            launch {
                authRepository.getCurrentUser().collect { result ->
                    if (result is NetworkResult.Success) {
                        val user = result.data
                        // A missing postsCount becomes 0 here. loadOwnPosts reads
                        // currentUser.postsCount, which is still null in that case, so it falls
                        // back to the size of the filtered list, for example 7 matching posts
                        // gives 7.
                        val finalPostsCount = user.postsCount ?: 0

                        _uiState.update {
                            // Keep the previously known photos when the profile has none
                            val finalPhotos = if (user.photos.isNotEmpty()) user.photos else it.photosList
                            it.copy(
                                currentUser = user,
                                followersCount = user.followersCount ?: it.followersCount,
                                followingCount = user.followingCount ?: it.followingCount,
                                postsCount = finalPostsCount,
                                photosList = finalPhotos,
                                isLoading = false,
                                isRefreshing = false
                            )
                        }
                        // Each Success emission starts another feed load with that user's id and
                        // username.
                        loadOwnPosts(user.id, user.username)
                    } else if (result is NetworkResult.Error) {
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                isRefreshing = false,
                                errorMessage = result.userMessage
                            )
                        }
                    }
                }
            }

            launch {
                profileRepository.getGalleryPhotos().collect { result ->
                    if (result is NetworkResult.Success && result.data.isNotEmpty()) {
                        val urls = result.data.map { it.path }
                        _uiState.update { it.copy(photosList = urls) }
                    }
                }
            }

            launch {
                followRepository.getFollowList(FollowListMode.FOLLOWERS, null).collect { result ->
                    if (result is NetworkResult.Success) {
                        _uiState.update {
                            // The user record's count takes precedence. The list size is used only
                            // while no user is loaded or its count is null, so a list of 3 with a
                            // user count of 120 shows 120.
                            val finalCount = it.currentUser?.followersCount ?: result.data.size
                            it.copy(followersCount = finalCount)
                        }
                    }
                }
            }
            launch {
                followRepository.getFollowList(FollowListMode.FOLLOWING, null).collect { result ->
                    if (result is NetworkResult.Success) {
                        _uiState.update {
                            val finalCount = it.currentUser?.followingCount ?: result.data.size
                            it.copy(followingCount = finalCount)
                        }
                    }
                }
            }
        }
    }

    private fun loadOwnPosts(myUserId: Long?, myUsername: String?) {
        viewModelScope.launch {
            // isPostsLoading is true while the feed request runs and goes back to false on
            // Success or Error.
            _uiState.update { it.copy(isPostsLoading = true) }
            // Only posts returned by this getFeed call, made with 100, null and the user id, can
            // end up in ownPosts.
            feedRepository.getFeed(100, null, myUserId).collect { result ->
                if (result is NetworkResult.Success) {
                    val allFeedPosts = result.data.posts
                    // Match by author id, falling back to a case-insensitive username match
                    val filteredOwnPosts = if (myUserId != null && myUserId > 0L) {
                        allFeedPosts.filter { post ->
                            post.author?.id == myUserId || 
                            (!myUsername.isNullOrBlank() && post.author?.username.equals(myUsername, ignoreCase = true))
                        }
                    } else if (!myUsername.isNullOrBlank()) {
                        allFeedPosts.filter { post ->
                            post.author?.username.equals(myUsername, ignoreCase = true)
                        }
                    } else {
                        emptyList()
                    }
                    
                    _uiState.update { state ->
                        state.copy(
                            ownPosts = filteredOwnPosts,
                            postsCount = state.currentUser?.postsCount ?: filteredOwnPosts.size,
                            isPostsLoading = false
                        )
                    }
                } else if (result is NetworkResult.Error) {
                    _uiState.update { it.copy(isPostsLoading = false) }
                }
            }
        }
    }

    fun toggleLike(postId: Long) {
        viewModelScope.launch {
            // The post must be in ownPosts, so a selected post that is missing from that list
            // cannot be toggled.
            val targetPost = _uiState.value.ownPosts.orEmpty().find { it.id == postId } ?: return@launch
            val original = targetPost.likedByMe
            val optimistic = !original
            // If the post is unliked with 4 likes, it becomes liked with 5. If it is liked with 0
            // likes, it becomes unliked and stays at 0 because of coerceAtLeast.
            val newCount = if (optimistic) targetPost.likesCount + 1 else (targetPost.likesCount - 1).coerceAtLeast(0)

            _uiState.update {
                val updatedOwnPosts = it.ownPosts.orEmpty().map { post ->
                    if (post.id == postId) post.copy(likedByMe = optimistic, likesCount = newCount) else post
                }
                // The open post gets the same optimistic values so the detail view and the list
                // agree.
                val updatedSelected = it.selectedPost?.let { sp ->
                    if (sp.id == postId) sp.copy(likedByMe = optimistic, likesCount = newCount) else sp
                }
                it.copy(
                    ownPosts = updatedOwnPosts,
                    selectedPost = updatedSelected
                )
            }

            // The request is chosen from the state read before the toggle: unlike if it was liked,
            // like otherwise.
            val repoCall = if (original) {
                feedRepository.unlikePost(postId)
            } else {
                feedRepository.likePost(postId)
            }

            // A failed request puts back the like state and count read before the optimistic
            // update; otherwise the optimistic state stays.
            repoCall.collect { result ->
                if (result is NetworkResult.Error) _uiState.update {
                    // The restored values are the snapshot taken at the start, so any change to
                    // that post's like fields made in between is replaced too.
                    it.copy(
                        ownPosts = it.ownPosts.orEmpty().map { post -> if (post.id == postId) post.copy(likedByMe = original, likesCount = targetPost.likesCount) else post },
                        selectedPost = it.selectedPost?.let { sp -> if (sp.id == postId) sp.copy(likedByMe = original, likesCount = targetPost.likesCount) else sp }
                    )
                }
            }
        }
    }

    fun deletePost(postId: Long) {
        viewModelScope.launch {
            // Nothing changes before the server confirms. Error and other results leave the list,
            // count and open post as they were.
            feedRepository.deletePost(postId).collect { result ->
                if (result is NetworkResult.Success) {
                    _uiState.update {
                        val updatedOwnPosts = it.ownPosts.orEmpty().filter { p -> p.id != postId }
                        // A count of 5 becomes 4, and 0 stays 0. If the count is null, the size of
                        // the list after removal is used.
                        val updatedCount = it.postsCount?.minus(1)?.coerceAtLeast(0) ?: updatedOwnPosts.size
                        // The open post closes if it is the one deleted.
                        val updatedSelected = if (it.selectedPost?.id == postId) null else it.selectedPost
                        it.copy(
                            ownPosts = updatedOwnPosts,
                            postsCount = updatedCount,
                            selectedPost = updatedSelected
                        )
                    }
                }
            }
        }
    }
}
