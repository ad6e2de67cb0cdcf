/*
 * Applies a user report result to the shared UI state. Success ends the in-flight flag, hides the
 * report dialog and thanks the user. Error ends the flag and shows the error message, leaving the
 * dialog open.
 */
package com.example.feature.profile.publicprofile

import com.example.data.model.NetworkResult
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SubmitReportCollector(
    private val model: PublicProfileViewModel
) : FlowCollector<NetworkResult<Unit>> {
    /**
     * The payload is Unit, so success carries nothing to read.
     */
    override suspend fun emit(result: NetworkResult<Unit>) {
        when (result) {
            is NetworkResult.Loading, is NetworkResult.Idle -> Unit
            is NetworkResult.Success -> {
                model._uiState.update {
                    it.copy(
                        isReportInFlight = false,
                        showReportDialog = false,
                        snackbarMessage = "Thank you. Your report has been submitted."
                    )
                }
            }
            is NetworkResult.Error -> {
                model._uiState.update {
                    it.copy(isReportInFlight = false, snackbarMessage = result.userMessage)
                }
            }
        }
    }
}
