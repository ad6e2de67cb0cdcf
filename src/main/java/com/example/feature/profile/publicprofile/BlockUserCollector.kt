/*
 * Applies the outcome of a block-user request to the view model's shared UI state flow. Only
 * Success and Error change anything, and both clear isLoading and isBlockInFlight and set a
 * snackbar message.
 */
package com.example.feature.profile.publicprofile

import com.example.data.model.NetworkResult
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class BlockUserCollector(
    private val viewModel: PublicProfileViewModel
) : FlowCollector<NetworkResult<Unit>> {
    override suspend fun emit(result: NetworkResult<Unit>) {
        when (result) {
            is NetworkResult.Success -> {
                // Following is reset because the account is now blocked, and a null profile stays
                // null.
                viewModel._uiState.update { state ->
                    state.copy(
                        isLoading = false,
                        profile = state.profile?.copy(isFollowing = false),
                        isBlocked = true,
                        isBlockInFlight = false,
                        snackbarMessage = "Account blocked."
                    )
                }
            }
            is NetworkResult.Error -> {
                viewModel._uiState.update { state ->
                    state.copy(isLoading = false, isBlockInFlight = false, snackbarMessage = result.userMessage)
                }
            }
            is NetworkResult.Loading, is NetworkResult.Idle -> {}
        }
    }
}
