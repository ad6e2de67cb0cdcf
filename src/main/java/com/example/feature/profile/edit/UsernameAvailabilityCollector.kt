/*
 * Turns username-availability results into inline feedback in the edit-profile UI state. Success
 * and error both clear the checking flag. Only an available name sets the availability message,
 * while a taken name or a failed request shows an inline error instead.
 */
package com.example.feature.profile.edit

import com.example.data.model.NetworkResult
import com.example.data.model.UsernameAvailability
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

public class UsernameAvailabilityCollector(private val viewModel: EditProfileViewModel) : FlowCollector<NetworkResult<UsernameAvailability>> {
    override suspend fun emit(result: NetworkResult<UsernameAvailability>) {
      // Loading and other results leave the checking flag and messages as they are.
      when (result) {
        is NetworkResult.Success -> {
          val data = result.data
          // The availability message and the inline error are mutually exclusive: each branch sets
          // one and clears the other.
          if (data.available) {
            viewModel._uiState.update {
              it.copy(
                isCheckingUsername = false,
                isUsernameAvailable = true,
                usernameInlineError = null,
                usernameAvailabilityMessage = "✓ Username available",
              )
            }
          } else {
            viewModel._uiState.update {
              it.copy(
                isCheckingUsername = false,
                isUsernameAvailable = false,
                usernameAvailabilityMessage = null,
                usernameInlineError = data.message,
              )
            }
          }
        }
        is NetworkResult.Error -> {
          // A failed check counts as unavailable and shows the error's user message.
          viewModel._uiState.update {
            it.copy(
              isCheckingUsername = false,
              isUsernameAvailable = false,
              usernameAvailabilityMessage = null,
              usernameInlineError = result.userMessage,
            )
          }
        }
        else -> Unit
      }
    }
}
