/*
 * Keeps the draft of a new story in one StateFlow and uploads it. The setters copy single fields
 * into the state. shareStory checks the draft for its type, maps the type to the string the
 * repository takes, and collects the repository flow. Loading, Success and Error become
 * isUploading, isSuccess and errorMessage. A success also bumps StorySessionState.refreshTrigger,
 * which story lists observe.
 */
package com.example.feature.story

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.NetworkResult
import com.example.data.repository.StoryRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Decides which fields shareStory sends: the media URI for PHOTO and VIDEO, and the text and
 * background for TEXT.
 */
enum class StoryCreationType { PHOTO, VIDEO, TEXT }

/**
 * backgroundStyle is the id of one of storyBackgroundOptions; visibility is "college" or "public".
 */
data class CreateStoryUiState(
    val selectedType: StoryCreationType = StoryCreationType.PHOTO,
    val selectedMediaUri: Uri? = null,
    val textContent: String = "",
    val backgroundStyle: String = "gradient_purple",
    val visibility: String = "college",
    val isUploading: Boolean = false,
    val isSuccess: Boolean = false,
    val errorMessage: String? = null
)

class CreateStoryViewModel(application: Application) : AndroidViewModel(application) {
    private val storyRepository = StoryRepository.getInstance(application)

    private val _uiState = MutableStateFlow(CreateStoryUiState())
    val uiState: StateFlow<CreateStoryUiState> = _uiState.asStateFlow()

    /**
     * Choosing the type that is already selected returns the same state, so the picked file stays.
     * Switching clears only the file; the text, background and visibility are kept.
     */
    fun selectType(type: StoryCreationType) {
        // A photo picked on the Photo tab is not carried over to the Video tab, nor back.
        _uiState.update { if (it.selectedType == type) it else it.copy(selectedType = type, selectedMediaUri = null) }
    }

    fun setMediaUri(uri: Uri) {
        _uiState.update { it.copy(selectedMediaUri = uri) }
    }

    fun setTextContent(text: String) {
        _uiState.update { it.copy(textContent = text) }
    }

    fun setBackgroundStyle(style: String) {
        _uiState.update { it.copy(backgroundStyle = style) }
    }

    fun setVisibility(visibility: String) {
        _uiState.update { it.copy(visibility = visibility) }
    }

    /**
     * Photo and video stories need a picked file, text stories need some text. On success the
     * stories tray is told to reload.
     */
    fun shareStory() {
        val state = _uiState.value
        // A draft whose upload is marked as running is not sent again.
        if (state.isUploading) return
        val isText = state.selectedType == StoryCreationType.TEXT
        // Checks the snapshot taken above. Text made only of spaces, such as "   ", counts as
        // missing for TEXT. PHOTO and VIDEO only need a non-null URI.
        val missing = when (state.selectedType) {
            StoryCreationType.PHOTO -> if (state.selectedMediaUri == null) "Choose a photo for your story." else null
            StoryCreationType.VIDEO -> if (state.selectedMediaUri == null) "Choose a video for your story." else null
            StoryCreationType.TEXT -> if (state.textContent.isBlank()) "Write something for your story." else null
        }
        // The message is shown and nothing is sent, so isUploading stays false.
        if (missing != null) {
            _uiState.update { it.copy(errorMessage = missing) }
            return
        }
        // Maps the tab to the type string the repository receives; for example, PHOTO becomes
        // "image".
        val type = when (state.selectedType) {
            StoryCreationType.PHOTO -> "image"
            StoryCreationType.VIDEO -> "video"
            StoryCreationType.TEXT -> "text"
        }
        // The upload uses the snapshot, so edits made after tapping Share are not sent. Fields of
        // the other kind go as null: a text story sends no mediaUri, even if a file was picked
        // earlier.
        viewModelScope.launch {
            storyRepository.createStory(
                type = type,
                visibility = state.visibility,
                textContent = if (isText) state.textContent.trim() else null,
                backgroundStyle = if (isText) state.backgroundStyle else null,
                mediaUri = if (isText) null else state.selectedMediaUri,
                context = getApplication()
            ).collect { result ->
                when (result) {
                    is NetworkResult.Loading -> _uiState.update { it.copy(isUploading = true, errorMessage = null) }
                    is NetworkResult.Success -> {
                        // isUploading is cleared in the same copy that raises isSuccess, so no
                        // state ever has both flags set.
                        _uiState.update { it.copy(isUploading = false, isSuccess = true) }
                        // The increment goes through the setter into the shared StateFlow. For
                        // example, 3 becomes 4, and every collector of refreshEvents sees a new
                        // value.
                        StorySessionState.refreshTrigger++
                    }
                    is NetworkResult.Error -> _uiState.update { it.copy(isUploading = false, errorMessage = result.userMessage) }
                    // Idle brings no change to the draft.
                    NetworkResult.Idle -> Unit
                }
            }
        }
    }

    /**
     * Only the message is cleared; the draft and the upload flags stay as they are.
     */
    fun clearError() {
        _uiState.update { it.copy(errorMessage = null) }
    }
}
