/*
 * Loads the saved posts on creation and removes posts the user unsaves, publishing both through a
 * read-only StateFlow. Each operation collects a NetworkResult flow from SettingsRepository and
 * folds every result into the state with update. Unsaves run independently per post id and are
 * tracked in unsavingPostIds, so several can be in flight while the list stays usable.
 */
package com.example.feature.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.NetworkResult
import com.example.data.repository.SettingsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SavedPostsViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = SettingsRepository.getInstance(application)

    private val _uiState = MutableStateFlow(SavedPostsUiState())
    val uiState: StateFlow<SavedPostsUiState> = _uiState.asStateFlow()

    init {
        // Until the repository emits Loading, the default state has no posts and isLoading false,
        // which the screen renders as the empty message.
        loadSavedPosts()
    }

    fun loadSavedPosts() {
        viewModelScope.launch {
            // Success replaces the whole list, while an error keeps the previous posts, so a
            // failed reload leaves the old list in place with a snackbar.
            repository.getSavedPosts().collect { result ->
                when (result) {
                    is NetworkResult.Loading -> _uiState.update { it.copy(isLoading = true, errorMessage = null) }
                    is NetworkResult.Success -> _uiState.update { it.copy(isLoading = false, posts = result.data) }
                    is NetworkResult.Error -> _uiState.update { it.copy(isLoading = false, errorMessage = result.userMessage) }
                    is NetworkResult.Idle -> {}
                }
            }
        }
    }

    /**
     * The post leaves the list once the server confirms; on failure it stays and the error shows.
     */
    fun unsavePost(postId: Long) {
        // Ignores a repeat tap for a post whose request is still running.
        if (postId in _uiState.value.unsavingPostIds) return
        // The id is added before the request launches, so the button spins at once and the guard
        // above sees it immediately.
        _uiState.update { it.copy(unsavingPostIds = it.unsavingPostIds + postId, errorMessage = null) }
        viewModelScope.launch {
            repository.unsavePost(postId).collect { result ->
                when (result) {
                    is NetworkResult.Loading, is NetworkResult.Idle -> {}
                    is NetworkResult.Success -> _uiState.update {
                        // Removal filters by id, so a post already gone from the list is harmless,
                        // and the id is released in the same update.
                        it.copy(posts = it.posts.filterNot { post -> post.id == postId }, unsavingPostIds = it.unsavingPostIds - postId)
                    }
                    is NetworkResult.Error -> _uiState.update {
                        it.copy(unsavingPostIds = it.unsavingPostIds - postId, errorMessage = result.userMessage)
                    }
                }
            }
        }
    }
}
