package com.example.feature.profile.edit

import com.example.data.model.NetworkResult
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ProfilePhotoUploadCollector(
    private val viewModel: EditProfileViewModel
) : FlowCollector<NetworkResult<String>> {
    override suspend fun emit(result: NetworkResult<String>) {
        if (result is NetworkResult.Loading) {
            viewModel._uiState.update {
                it.copy(isUploadingProfilePhoto = true)
            }
        } else if (result is NetworkResult.Success) {
            // Success clears pendingProfilePhotoUri. Error keeps it, along with any earlier
            // success message.
            viewModel._uiState.update {
                it.copy(
                    isLoading = false,
                    isUploadingProfilePhoto = false,
                    profilePhotoUploadProgress = 1.0f,
                    pendingProfilePhotoUri = null,
                    photoErrorMessage = null,
                    photoSuccessMessage = "Profile photo updated successfully!"
                )
            }
            // The account refresh starts only after the success state has been published.
            viewModel.refreshCanonicalAccountState()
        } else if (result is NetworkResult.Error) {
            viewModel._uiState.update {
                it.copy(
                    isLoading = false,
                    isUploadingProfilePhoto = false,
                    profilePhotoUploadProgress = 0.0f,
                    photoErrorMessage = result.userMessage
                )
            }
        } else if (result !is NetworkResult.Idle) {
            // Any result type other than Loading, Success, Error or Idle throws. Idle is ignored.
            throw NoWhenBranchMatchedException()
        }
    }
}
