/*
 * Applies the result of sending a secret crush to the shared UI state. A match marks the profile
 * as matched and opens a MatchCelebrationState built from the target profile and the current user.
 * A non-match marks it sent and shows a snackbar, and an error shows the error message. Every
 * branch except Loading and Idle clears isCrushInFlight.
 */
package com.example.feature.profile.publicprofile

import com.example.data.model.NetworkResult
import com.example.data.model.PublicUserProfile
import com.example.data.model.SendSecretCrushResult
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SendSecretCrushCollector(
    private val targetProfile: PublicUserProfile,
    private val model: PublicProfileViewModel
) : FlowCollector<NetworkResult<SendSecretCrushResult>> {
    override suspend fun emit(result: NetworkResult<SendSecretCrushResult>) {
        when (result) {
            is NetworkResult.Loading, is NetworkResult.Idle -> Unit
            is NetworkResult.Success -> {
                val crushData = result.data
                if (crushData.isMatch) {
                    // Falls back to the target's id when the backend returns no match id, so the
                    // profile and the celebration get the same id.
                    val matchId = crushData.matchId ?: targetProfile.id
                    // The profile copied here is state.profile read inside update, not the
                    // captured targetProfile, so a null profile stays null while the celebration
                    // still uses targetProfile.
                    model._uiState.update { state ->
                        state.copy(
                            profile = state.profile?.copy(
                                crushStatus = "matched",
                                matchId = matchId
                            ),
                            isCrushInFlight = false,
                            matchCelebration = MatchCelebrationState(
                                matchId = matchId,
                                targetUserId = targetProfile.id,
                                targetName = targetProfile.name,
                                targetPhoto = targetProfile.profilePhoto,
                                senderName = state.currentUser?.name ?: "You",
                                senderPhoto = state.currentUser?.profilePhoto
                            )
                        )
                    }
                } else {
                    // A null or blank backend message falls back to the default text.
                    val backendMsg = crushData.message?.takeIf { it.isNotBlank() } ?: "Secret Crush sent 💗"
                    // Only crushStatus changes here.
                    model._uiState.update { state ->
                        state.copy(
                            profile = state.profile?.copy(
                                crushStatus = "sent"
                            ),
                            isCrushInFlight = false,
                            snackbarMessage = backendMsg
                        )
                    }
                }
            }
            is NetworkResult.Error -> {
                model._uiState.update {
                    it.copy(isCrushInFlight = false, snackbarMessage = result.userMessage)
                }
            }
        }
    }
}
