/*
 * Finishes a follow toggle: success only clears the in-flight flag, while error also restores the
 * profile captured before the call and shows the error message.
 */
package com.example.feature.profile.publicprofile

import com.example.data.model.NetworkResult
import com.example.data.model.PublicUserProfile
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ToggleFollowCollector(
    private val model: PublicProfileViewModel,
    private val currentProfile: PublicUserProfile
) : FlowCollector<NetworkResult<Unit>> {
    override suspend fun emit(result: NetworkResult<Unit>) {
        when (result) {
            is NetworkResult.Loading, is NetworkResult.Idle -> Unit
            is NetworkResult.Success -> {
                model._uiState.update { it.copy(isFollowInFlight = false) }
            }
            is NetworkResult.Error -> {
                // The profile is reset to currentProfile, the snapshot passed in, which undoes any
                // change made to state.profile since then; on success the profile in state is kept
                // as it is.
                model._uiState.update {
                    it.copy(
                        isFollowInFlight = false,
                        profile = currentProfile,
                        snackbarMessage = result.userMessage
                    )
                }
            }
        }
    }
}
