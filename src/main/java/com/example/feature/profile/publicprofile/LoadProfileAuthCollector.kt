/*
 * Turns an auth result into a self flag for the viewed profile and stores it with the user in the
 * shared UI state. It then starts the block check (skipped for self) and the story and post loads,
 * and finally collects the profile request through a LoadProfileCollector given the same flag.
 */
package com.example.feature.profile.publicprofile

import com.example.data.model.NetworkResult
import com.example.data.model.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class LoadProfileAuthCollector(
    private val targetUserId: Long,
    private val model: PublicProfileViewModel,
    private val scope: CoroutineScope
) : FlowCollector<NetworkResult<User>> {
    override suspend fun emit(authResult: NetworkResult<User>) {
        val currentUser = when (authResult) {
            is NetworkResult.Success -> authResult.data
            else -> null
        }

        // A failed or pending auth gives a null user, and a null id never equals targetUserId, so
        // isSelf is false in that case.
        val isSelf = currentUser?.id == targetUserId

        model._uiState.update {
            it.copy(
                currentUser = currentUser,
                isSelf = isSelf
            )
        }

        if (!isSelf) {
            model.checkIfUserIsBlocked(targetUserId)
        }
        model.checkUserStories(targetUserId)
        model.loadUserPosts(targetUserId)

        // Now load profile
        model.publicProfileRepository.getPublicProfile(targetUserId).collect(
            LoadProfileCollector(model, targetUserId, isSelf, scope)
        )
    }
}
