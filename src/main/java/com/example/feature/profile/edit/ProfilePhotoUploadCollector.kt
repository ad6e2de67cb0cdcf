/*
 * Maps each profile photo upload result to an update of the view model's UI state, touching only
 * the photo flags, progress and messages. Success also drops pendingPhotoUri and then calls
 * refreshCanonicalAccountState, so the refresh starts once the completed state is already
 * published.
 */
package com.example.feature.profile.edit

import com.example.data.model.NetworkResult
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ProfilePhotoUploadCollector(
    private val viewModel: EditProfileViewModel
) : FlowCollector<NetworkResult<String>> {
    override suspend fun emit(result: NetworkResult<String>) {
        // Loading sets only isUploadingPhoto, so a progress value left from an earlier upload
        // stays until this one ends.
        if (result is NetworkResult.Loading) {
            viewModel._uiState.update {
                it.copy(isUploadingPhoto = true)
            }
        } else if (result is NetworkResult.Success) {
            // Success clears pendingPhotoUri. Error keeps it, along with any earlier
            // success message.
            viewModel._uiState.update {
                it.copy(
                    isLoading = false,
                    isUploadingPhoto = false,
                    uploadPhotoProgress = 1.0f,
                    pendingPhotoUri = null,
                    photoErrorMessage = null,
                    photoSuccessMessage = "Profile photo updated successfully!"
                )
            }
            viewModel.refreshCanonicalAccountState()
        } else if (result is NetworkResult.Error) {
            viewModel._uiState.update {
                it.copy(
                    isLoading = false,
                    isUploadingPhoto = false,
                    uploadPhotoProgress = 0.0f,
                    photoErrorMessage = result.userMessage
                )
            }
        } else if (result !is NetworkResult.Idle) {
            // Idle is ignored; any other subtype makes emit throw, and the exception propagates to
            // the code collecting the flow.
            throw NoWhenBranchMatchedException()
        }
    }
}
