/*
 * Holds the post composer's state in one StateFlow that the screen changes through small setters,
 * then publishes it with a single repository call. publish takes a snapshot of the current state
 * and passes its caption, visibility and photos to the repository. It then maps each NetworkResult
 * the repository emits onto the uploading, success and error fields. Each success also bumps a
 * counter kept in the companion object, so screens outside this ViewModel can react to new posts.
 */
package com.example.feature.create

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.NetworkResult
import com.example.data.repository.FeedRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * visibility is "college" or "public". The photo count (1–10) and caption length (2200) are checked
 * by the repository when publishing.
 */
data class CreatePostUiState(
    val selectedUris: List<Uri> = emptyList(),
    val caption: String = "",
    val visibility: String = "college",
    val isUploading: Boolean = false,
    val isSuccess: Boolean = false,
    val errorMessage: String? = null
)

class CreatePostViewModel(application: Application) : AndroidViewModel(application) {
    private val feedRepository = FeedRepository.getInstance(application)

    private val _uiState = MutableStateFlow(CreatePostUiState())
    val uiState: StateFlow<CreatePostUiState> = _uiState.asStateFlow()

    /** A photo picked twice is kept once. */
    fun addPhotos(uris: List<Uri>) {
        // distinct keeps the first occurrence, so earlier picks keep their order: [a, b] plus [b,
        // c] gives [a, b, c].
        _uiState.update { it.copy(selectedUris = (it.selectedUris + uris).distinct()) }
    }

    fun removePhoto(uri: Uri) {
        // The list holds no duplicates, so removing the one matching element drops that photo
        // entirely.
        _uiState.update { it.copy(selectedUris = it.selectedUris - uri) }
    }

    fun setCaption(caption: String) {
        _uiState.update { it.copy(caption = caption) }
    }

    fun setVisibility(visibility: String) {
        _uiState.update { it.copy(visibility = visibility) }
    }

    fun publish() {
        val state = _uiState.value
        // Returns while an upload is under way. The state read here is the snapshot sent to the
        // repository, so edits made after this point do not change a running upload.
        if (state.isUploading) return
        viewModelScope.launch {
            feedRepository.createPost(state.caption, state.visibility, state.selectedUris, getApplication()).collect { result ->
                when (result) {
                    is NetworkResult.Loading -> _uiState.update { it.copy(isUploading = true, errorMessage = null) }
                    is NetworkResult.Success -> {
                        _uiState.update { it.copy(isUploading = false, isSuccess = true) }
                        // The counter lives in the companion object, so every instance shares it
                        // and it counts publishes for the whole process.
                        _postCreatedEvents.value++
                    }
                    is NetworkResult.Error -> _uiState.update { it.copy(isUploading = false, errorMessage = result.userMessage) }
                    // Idle carries nothing to show, so it leaves the state unchanged.
                    NetworkResult.Idle -> Unit
                }
            }
        }
    }

    fun clearError() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    companion object {
        private val _postCreatedEvents = MutableStateFlow(0)
        /** Changes after each published post, so the feed that shows posts reloads. */
        val postCreatedEvents: StateFlow<Int> = _postCreatedEvents.asStateFlow()
    }
}
