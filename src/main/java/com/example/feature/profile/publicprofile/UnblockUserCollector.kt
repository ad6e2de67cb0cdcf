/*
 * Applies the result of an unblock request to the profile's UI state, ending the in-flight block
 * flag once a final result arrives.
 */
package com.example.feature.profile.publicprofile

import com.example.data.model.NetworkResult

import kotlin.Unit

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class UnblockUserCollector(
    private val model: PublicProfileViewModel
) : FlowCollector<NetworkResult<Unit>> {
    override suspend fun emit(value: NetworkResult<Unit>) {
        // Loading and Idle leave state untouched, so isBlockInFlight stays set until
        // Success or Error clears it.
        when (value) {
            is NetworkResult.Loading -> Unit
            is NetworkResult.Success -> model._uiState.update {
                it.copy(isBlocked = false, isBlockInFlight = false, snackbarMessage = "Account unblocked.")
            }
            is NetworkResult.Error -> model._uiState.update {
                // isBlocked is left as it was, so the account still shows as blocked, and the
                // error's userMessage is shown in the snackbar.
                it.copy(isBlockInFlight = false, snackbarMessage = value.userMessage)
            }
            is NetworkResult.Idle -> Unit
        }
    }
}
