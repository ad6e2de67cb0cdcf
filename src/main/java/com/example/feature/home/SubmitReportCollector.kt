/*
 * Tracks a report request for one post. Loading adds postId to inFlightReportPostIds, and Success
 * and Error both remove it and put a message in snackbarMessage: the server's text on success, the
 * error's userMessage on failure.
 */
package com.example.feature.home

import com.example.data.model.NetworkResult
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SubmitReportCollector(
    private val viewModel: HomeFeedViewModel,
    private val postId: Long
) : FlowCollector<NetworkResult<String>> {
    override suspend fun emit(reportResult: NetworkResult<String>) {
        when (reportResult) {
            is NetworkResult.Loading -> viewModel._uiState.update {
                // The id stays listed until a Success or Error arrives for this post.
                it.copy(inFlightReportPostIds = it.inFlightReportPostIds + postId)
            }
            is NetworkResult.Success -> viewModel._uiState.update {
                // The success text comes from the server, and activeReportPost is cleared only here,
                // so after an error it stays set.
                it.copy(
                    snackbarMessage = reportResult.data,
                    activeReportPost = null,
                    inFlightReportPostIds = it.inFlightReportPostIds - postId
                )
            }
            is NetworkResult.Error -> viewModel._uiState.update {
                // The error text replaces any earlier snackbarMessage.
                it.copy(
                    snackbarMessage = reportResult.userMessage,
                    inFlightReportPostIds = it.inFlightReportPostIds - postId
                )
            }
            is NetworkResult.Idle -> Unit
        }
    }
}
