/*
 * Drives a followers or following list screen by holding one immutable UI state in a StateFlow
 * that every method replaces through update. Construction starts collecting the signed-in user so
 * toggleFollow can refuse the own account. init builds the title, stores mode and user id, and
 * then loads the list. loadUsers turns repository results into loading, list and error fields.
 * toggleFollow marks a user as busy, calls follow or unfollow, then patches that row and sets a
 * snackbar message that clearSnackbar resets.
 */
package com.example.feature.profile.follow

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.FollowListMode
import com.example.data.model.FollowUserItem
import com.example.data.model.NetworkResult
import com.example.data.repository.AuthRepository
import com.example.data.repository.FollowRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class FollowersFollowingViewModel(application: Application) : AndroidViewModel(application) {
    private val followRepository = FollowRepository.create(application)
    private val authRepository = AuthRepository.create(application)

    private val _uiState = MutableStateFlow(FollowersFollowingUiState())
    val uiState: StateFlow<FollowersFollowingUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            authRepository.getCurrentUser().collect { result ->
                if (result is NetworkResult.Success) {
                    // A null user stores 0 as the id, which toggleFollow then treats as the own
                    // account.
                    _uiState.update { it.copy(currentUserId = result.data?.id ?: 0L) }
                }
            }
        }
    }

    fun init(mode: FollowListMode, userId: Long, nameHint: String = "", usernameHint: String = "") {
        val title = when (mode) {
            // Example: nameHint "Sam" gives "Sam's Followers", while a blank or whitespace-only
            // hint gives "Followers".
            FollowListMode.FOLLOWERS -> if (nameHint.isNotBlank()) "$nameHint's Followers" else "Followers"
            FollowListMode.FOLLOWING -> if (nameHint.isNotBlank()) "$nameHint's Following" else "Following"
        }
        // Mode and user id are stored first so later argument-free loadUsers calls reload the same
        // list.
        _uiState.update { it.copy(mode = mode, userId = userId, title = title) }
        loadUsers(mode, userId)
    }

    /**
     * The default arguments are read from the state at call time, not when the ViewModel was
     * created.
     */
    fun loadUsers(mode: FollowListMode = _uiState.value.mode, userId: Long = _uiState.value.userId) {
        viewModelScope.launch {
            // A non-positive id means the list of the signed-in user
            followRepository.getFollowList(mode, userId.takeIf { it > 0 }).collect { result ->
                when (result) {
                    is NetworkResult.Loading -> _uiState.update { it.copy(isLoading = true, errorMessage = null) }
                    is NetworkResult.Success -> _uiState.update {
                        it.copy(isLoading = false, users = result.data, errorMessage = null)
                    }
                    is NetworkResult.Error -> _uiState.update {
                        // An error keeps the previously loaded users and only ends loading.
                        it.copy(isLoading = false, errorMessage = result.userMessage)
                    }
                    NetworkResult.Idle -> Unit
                }
            }
        }
    }

    fun setSearchQuery(query: String) { _uiState.update { it.copy(searchQuery = query) } }

    fun toggleFollow(user: FollowUserItem) {
        val targetId = user.id
        // Ignore the own account and users with a request still running
        if (targetId == _uiState.value.currentUserId || targetId in _uiState.value.inFlightUserIds) return
        // The direction is taken from the item passed in, not from the current list entry.
        val shouldFollow = !user.isFollowing
        // The id is marked busy before launching, so a repeated tap is stopped by the check above.
        _uiState.update { it.copy(inFlightUserIds = it.inFlightUserIds + targetId) }
        viewModelScope.launch {
            val action = if (shouldFollow) followRepository.followUser(targetId) else followRepository.unfollowUser(targetId)
            action.collect { result ->
                when (result) {
                    is NetworkResult.Loading -> Unit
                    is NetworkResult.Success -> _uiState.update { state ->
                        state.copy(
                            users = state.users.map { item -> if (item.id == targetId) item.copy(isFollowing = shouldFollow) else item },
                            inFlightUserIds = state.inFlightUserIds - targetId,
                            snackbarMessage = if (shouldFollow) "Followed @${user.username}" else "Unfollowed @${user.username}"
                        )
                    }
                    is NetworkResult.Error -> _uiState.update { state ->
                        state.copy(
                            inFlightUserIds = state.inFlightUserIds - targetId,
                            snackbarMessage = result.userMessage
                        )
                    }
                    NetworkResult.Idle -> Unit
                }
            }
        }
    }

    /**
     * After this, the next follow result sets the message again.
     */
    fun clearSnackbar() { _uiState.update { it.copy(snackbarMessage = null) } }
}
