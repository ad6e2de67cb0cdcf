/*
 * Drives the interests-save UI flags from a save result flow. Loading sets the saving flag,
 * success clears it and commits the selection, and error clears it and stores the error message.
 */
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
        is NetworkResult.Loading -> viewModel._uiState.update { it.copy(isSavingInterests = true) }
        is NetworkResult.Success -> {
          viewModel._uiState.update {
            // selectedInterestIds comes from the state captured when the save began, not from the
            // current UI state.
            it.copy(isSavingInterests = false, selectedInterestIds = state.selectedInterestIds, interestsErrorMessage = null, interestsSuccessMessage = "Interests saved successfully!")
          }
          viewModel.refreshCanonicalAccountState()
          // onSuccess is called only after the state update and the canonical refresh call.
          onSuccess?.invoke()
        }
        is NetworkResult.Error -> viewModel._uiState.update {
          // The earlier success message is left as it is.
          it.copy(isSavingInterests = false, interestsErrorMessage = result.userMessage)
        }
        else -> Unit
      }
    }
}
