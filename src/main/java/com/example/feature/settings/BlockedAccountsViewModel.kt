/*
 * Loads the blocked list when created and unblocks users with one request each. Both operations
 * collect repository flows of NetworkResult into a single state flow. The list is replaced only by
 * a load's Success and shrinks only by an unblock's Success. unblockingUserIds tracks the requests
 * in flight and, for each user, stops the same unblock from being sent twice.
 */
package com.example.feature.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.BlockedUserItem
import com.example.data.model.NetworkResult
import com.example.data.repository.SettingsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class BlockedAccountsViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = SettingsRepository.getInstance(application)

    private val _uiState = MutableStateFlow(BlockedAccountsUiState())
    val uiState: StateFlow<BlockedAccountsUiState> = _uiState.asStateFlow()

    /**
     * The load starts when the view model is created, not when the screen first draws.
     */
    init {
        loadBlockedUsers()
    }

    /**
     * Each call starts a new collection. Loading clears any earlier error, and Error keeps
     * whatever list is already held, so a failed reload does not empty the screen.
     */
    fun loadBlockedUsers() {
        viewModelScope.launch {
            repository.getBlockedUsers().collect { result ->
                when (result) {
                    is NetworkResult.Loading -> _uiState.update { it.copy(isLoading = true, errorMessage = null) }
                    is NetworkResult.Success -> _uiState.update { it.copy(isLoading = false, blockedUsers = result.data) }
                    is NetworkResult.Error -> _uiState.update { it.copy(isLoading = false, errorMessage = result.userMessage) }
                    is NetworkResult.Idle -> {}
                }
            }
        }
    }

    /**
     * The row stays, with its button busy, until the server answers; it is removed only on
     * success.
     */
    fun unblockUser(user: BlockedUserItem) {
        // A second tap on the same row while its request is pending returns here, but other users
        // can still be unblocked in parallel.
        if (user.id in _uiState.value.unblockingUserIds) return
        // Clearing errorMessage here means an old error is not shown again once this request
        // finishes.
        _uiState.update { it.copy(unblockingUserIds = it.unblockingUserIds + user.id, errorMessage = null) }
        viewModelScope.launch {
            repository.unblockUser(user.id).collect { result ->
                when (result) {
                    is NetworkResult.Loading, is NetworkResult.Idle -> {}
                    is NetworkResult.Success -> _uiState.update {
                        // The user is removed by filtering on id, so an id that is not listed
                        // removes nothing. The success text is shown by the screen's snackbar.
                        it.copy(
                            blockedUsers = it.blockedUsers.filterNot { blocked -> blocked.id == user.id },
                            unblockingUserIds = it.unblockingUserIds - user.id,
                            successMessage = "${user.name} has been unblocked."
                        )
                    }
                    is NetworkResult.Error -> _uiState.update {
                        // Error frees the row's button and keeps the row. The list is not empty,
                        // so the screen shows the error in a snackbar.
                        it.copy(unblockingUserIds = it.unblockingUserIds - user.id, errorMessage = result.userMessage)
                    }
                }
            }
        }
    }

    /**
     * The screen calls this after each snackbar, so the same message is not shown twice.
     */
    fun dismissMessage() {
        _uiState.update { it.copy(errorMessage = null, successMessage = null) }
    }
}
