/*
 * Turns each gallery photo upload result into an update of the view model's UI state, touching
 * only the gallery flags, progress and messages. On success it also calls
 * refreshCanonicalAccountState on the view model, after the new state is written.
 */
package com.example.feature.profile.edit

import com.example.data.model.NetworkResult
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class GalleryPhotoUploadCollector(
    private val viewModel: EditProfileViewModel
) : FlowCollector<NetworkResult<String>> {
    override suspend fun emit(result: NetworkResult<String>) {
        // Loading sets only the upload flag; isLoading, progress and messages keep their values.
        if (result is NetworkResult.Loading) {
            viewModel._uiState.update {
                it.copy(isUploadingGallery = true)
            }
        } else if (result is NetworkResult.Success) {
            viewModel._uiState.update {
                it.copy(
                    isLoading = false,
                    isUploadingGallery = false,
                    uploadGalleryProgress = 1.0f,
                    galleryErrorMessage = null,
                    gallerySuccessMessage = "Gallery photo added successfully!"
                )
            }
            viewModel.refreshCanonicalAccountState()
        } else if (result is NetworkResult.Error) {
            // Progress falls back to 0, and any earlier success message stays.
            viewModel._uiState.update {
                it.copy(
                    isLoading = false,
                    isUploadingGallery = false,
                    uploadGalleryProgress = 0.0f,
                    galleryErrorMessage = result.userMessage
                )
            }
        } else if (result !is NetworkResult.Idle) {
            // Idle changes nothing; any other result type throws out of emit.
            throw NoWhenBranchMatchedException()
        }
    }
}
