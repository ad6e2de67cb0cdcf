/*
 * Turns each state of a gallery photo deletion into updates of the view model's UI state. Loading
 * sets the deleting flag. Success clears the error, sets a success message and then asks the view
 * model to refresh the canonical account state. Error stores the result's user message.
 */
package com.example.feature.profile.edit

import com.example.data.model.NetworkResult

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class DeleteGalleryPhotoCollector(
    private val viewModel: EditProfileViewModel,
) : FlowCollector<NetworkResult<String>> {
    override suspend fun emit(result: NetworkResult<String>) {
        when (result) {
            is NetworkResult.Idle -> Unit
            is NetworkResult.Loading -> viewModel._uiState.update {
                it.copy(isDeletingGallery = true)
            }
            is NetworkResult.Success -> viewModel._uiState.update {
                // refreshCanonicalAccountState runs only after this state update has returned.
                it.copy(isDeletingGallery = false, galleryErrorMessage = null, gallerySuccessMessage = "Photo removed from gallery.")
            }.also { viewModel.refreshCanonicalAccountState() }
            is NetworkResult.Error -> viewModel._uiState.update {
                // Only galleryErrorMessage is set, so a gallerySuccessMessage from an earlier action stays in
                // the state.
                it.copy(isDeletingGallery = false, galleryErrorMessage = result.userMessage)
            }
        }
    }
}
