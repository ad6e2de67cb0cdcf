/*
 * Holds the photo step's state and runs the upload. onPhotoSelected records the picked URI.
 * uploadPhoto reads that URI's bytes on the IO dispatcher, then collects the repository's upload
 * flow, writing each progress callback and the final result into the state flow the screen
 * observes. isUploading acts as the lock: it is set before the coroutine starts and cleared on a
 * read failure, on success or on error.
 */
package com.example.feature.profile.photo

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.NetworkResult
import com.example.data.repository.ProfileOnboardingRepository
import com.example.feature.profile.edit.readBytesFromUri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Picks and uploads the first profile photo during onboarding.
 */
class ProfilePhotoViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The repository is obtained from the application context, not the activity.
     */
    private val repository = ProfileOnboardingRepository.getInstance(application)

    private val _uiState = MutableStateFlow(ProfilePhotoUiState())
    val uiState: StateFlow<ProfilePhotoUiState> = _uiState.asStateFlow()

    fun onPhotoSelected(uri: Uri?) {
        // A cancelled pick (null) keeps the current preview; the picture cannot change mid-upload.
        if (uri == null || _uiState.value.isUploading) return
        // A new pick resets progress and clears any old error, so a failed attempt's message does
        // not stay above a fresh photo.
        _uiState.update { it.copy(selectedUri = uri, progress = 0f, errorMessage = null) }
    }

    /**
     * Reads the picked image and uploads it, reporting progress; [onSuccess] runs once the
     * server has stored it.
     */
    fun uploadPhoto(onSuccess: () -> Unit) {
        // Without a picked photo there is nothing to upload. The next check stops a second upload
        // while one is already running.
        val uri = _uiState.value.selectedUri ?: return
        if (_uiState.value.isUploading) return
        val app = getApplication<Application>()
        // This is set synchronously before the launch, so a second tap in the same frame already
        // sees isUploading and returns.
        _uiState.update { it.copy(isUploading = true, progress = 0f, errorMessage = null) }

        viewModelScope.launch {
            // File reading runs off the main thread. Null or empty bytes end the attempt with a
            // message, and nothing is sent.
            val bytes = withContext(Dispatchers.IO) { readBytesFromUri(app, uri) }
            if (bytes == null || bytes.isEmpty()) {
                _uiState.update { it.copy(isUploading = false, errorMessage = "Unable to read selected image. Please try again.") }
                return@launch
            }
            // As in the edit screen: the resolver's MIME type, else JPEG.
            val mimeType = app.contentResolver.getType(uri) ?: "image/jpeg"
            // The name is built from the current millisecond time and always ends in .jpg,
            // whatever mimeType holds.
            val fileName = "profile_${System.currentTimeMillis()}.jpg"

            // The callback writes each reported fraction straight into the state, and the screen's
            // progress bar reads it from there.
            repository.uploadProfilePhoto(bytes, mimeType, fileName) { progress ->
                _uiState.update { it.copy(progress = progress) }
            }.collect { result ->
                when (result) {
                    is NetworkResult.Loading -> Unit
                    is NetworkResult.Success -> {
                        // Progress is pinned to 1 and the state is updated before onSuccess runs
                        // inside the coroutine.
                        _uiState.update { it.copy(isUploading = false, progress = 1f, successMessage = result.data) }
                        onSuccess()
                    }
                    // The preview stays so the user can try again.
                    is NetworkResult.Error ->
                        _uiState.update { it.copy(isUploading = false, progress = 0f, errorMessage = result.userMessage) }
                    // Loading and Idle change nothing, so isUploading stays true until Success or
                    // Error arrives.
                    NetworkResult.Idle -> Unit
                }
            }
        }
    }
}
