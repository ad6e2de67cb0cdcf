/*
 * Records the outcome of an identity save in two caller-owned Ref holders rather than UI state, so
 * the caller can read them once collection ends.
 */
package com.example.feature.profile.edit

import com.example.data.model.NetworkResult
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

public class SaveProfileDetailsIdentityCollector(
  private val identitySuccess: Ref.BooleanRef,
  private val identityErrorMsg: Ref.ObjectRef<String?>,
) : FlowCollector<NetworkResult<String>> {
    override suspend fun emit(identityResult: NetworkResult<String>) {
      if (identityResult is NetworkResult.Success) {
        identitySuccess.element = true
      } else if (identityResult is NetworkResult.Error) {
        // A later error clears success set by an earlier emission; the message is written only on
        // error, and other results leave both holders unchanged.
        identitySuccess.element = false
        identityErrorMsg.element = identityResult.userMessage
      }
    }
}
