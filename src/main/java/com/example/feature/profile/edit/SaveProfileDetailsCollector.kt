/*
 * Records the outcome of a profile details save in two reference cells supplied by the caller:
 * success sets the flag, and error clears it and stores the user message.
 */
package com.example.feature.profile.edit

import com.example.data.model.NetworkResult
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class SaveProfileDetailsCollector(
    private val detailsSuccess: Ref.BooleanRef,
    private val detailsErrorMsg: Ref.ObjectRef<String?>
) : FlowCollector<NetworkResult<String>> {
    override suspend fun emit(result: NetworkResult<String>) {
        // Loading and Idle touch neither cell, and success does not clear a message left by an
        // earlier error.
        if (result is NetworkResult.Success) {
            detailsSuccess.element = true
        } else if (result is NetworkResult.Error) {
            detailsSuccess.element = false
            detailsErrorMsg.element = result.userMessage
        }
    }
}
