package com.example.feature.profile.edit

import com.example.data.model.NetworkResult
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

public class SaveInterestsCollector(
  private val viewModel: EditProfileViewModel,
  private val onSuccess: (() -> Unit)?,
  private val state: EditProfileUiState,
) : FlowCollector<NetworkResult<String>> {
    override suspend fun emit(result: NetworkResult<String>) {
      when (result) {
        is NetworkResult.Loading -> viewModel._uiState.update { it.copy(isSaving = true) }
        is NetworkResult.Success -> {
          viewModel._uiState.update {
            // selectedInterestIds comes from the snapshot passed in, not the live state, so
            // changes made during the save are replaced by the saved set.
            it.copy(isSaving = false, selectedInterestIds = state.selectedInterestIds, error = null, successMessage = "Interests saved successfully!")
          }
          viewModel.refreshCanonicalAccountState()
          // Runs only after refreshCanonicalAccountState returns.
          onSuccess?.invoke()
        }
        is NetworkResult.Error -> viewModel._uiState.update {
          it.copy(isSaving = false, error = result.userMessage)
        }
        else -> Unit
      }
    }
}
