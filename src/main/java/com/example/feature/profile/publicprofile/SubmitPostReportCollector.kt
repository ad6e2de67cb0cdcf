/*
 * Applies a post report result to the shared UI state. Success clears the reported post, ends the
 * in-flight flag and shows a thank-you message. Error ends the flag and shows the error message,
 * and Loading and Idle do nothing.
 */
package com.example.feature.profile.publicprofile

import com.example.data.model.NetworkResult
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SubmitPostReportCollector(
    private val model: PublicProfileViewModel
) : FlowCollector<NetworkResult<String>> {
    override suspend fun emit(result: NetworkResult<String>) {
        when (result) {
            is NetworkResult.Success -> {
                // Clearing activeReportPost closes the report target, in the same way a successful
                // comment clears activeCommentPost.
                model._uiState.update {
                    it.copy(
                        activeReportPost = null,
                        isPostReportInFlight = false,
                        snackbarMessage = "Post report submitted. Thank you."
                    )
                }
            }
            is NetworkResult.Error -> {
                // On error activeReportPost is left set; only the submitting flag and message change.
                model._uiState.update {
                    it.copy(isPostReportInFlight = false, snackbarMessage = result.userMessage)
                }
            }
            is NetworkResult.Loading, is NetworkResult.Idle -> {}
        }
    }
}
