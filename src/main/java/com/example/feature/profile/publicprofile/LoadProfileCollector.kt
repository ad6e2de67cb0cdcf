/*
 * Applies a profile-load result to the UI state and starts follow-up work on success. Success
 * stores the profile, asks the view model for follow counts when either count is missing, and for
 * one's own profile with no photos launches a gallery fetch in the given scope. Error keeps any
 * earlier profile and sets errorMessage.
 */
package com.example.feature.profile.publicprofile

import com.example.data.model.NetworkResult
import com.example.data.model.PublicUserProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class LoadProfileCollector(
    private val viewModel: PublicProfileViewModel,
    private val targetUserId: Long,
    private val isSelf: Boolean,
    private val scope: CoroutineScope
) : FlowCollector<NetworkResult<PublicUserProfile>> {
    override suspend fun emit(result: NetworkResult<PublicUserProfile>) {
        when (result) {
            is NetworkResult.Idle, is NetworkResult.Loading -> {}
            is NetworkResult.Success -> {
                val profile = result.data
                viewModel._uiState.update { state ->
                    state.copy(
                        isLoading = false,
                        profile = profile,
                        isSelf = isSelf,
                        errorMessage = null
                    )
                }

                // This runs after the state update, so any later update that copies state.profile
                // finds it already set.
                if (profile.followersCount == null || profile.followingCount == null) {
                    viewModel.fetchFollowCounts(targetUserId)
                }

                // Own profile without photos: fill them in from the gallery
                if (isSelf && profile.photos.isEmpty()) {
                    // The fetch is launched rather than collected inline, so emit returns without
                    // waiting on the gallery.
                    scope.launch {
                        viewModel.profileRepository.getGalleryPhotos().collect { photosResult ->
                            if (photosResult is NetworkResult.Success && photosResult.data.isNotEmpty()) {
                                val galleryPaths = photosResult.data.map { it.path }
                                viewModel._uiState.update { state ->
                                    val currentProfile = state.profile
                                    // The gallery may answer after the state has changed or
                                    // another profile has loaded. Photos are applied only if the
                                    // state is still marked self and its profile has the target
                                    // id; otherwise the state is returned unchanged.
                                    if (state.isSelf && currentProfile != null && currentProfile.id == targetUserId) {
                                        state.copy(
                                            profile = currentProfile.copy(photos = galleryPaths)
                                        )
                                    } else {
                                        state
                                    }
                                }
                            }
                        }
                    }
                }
            }
            is NetworkResult.Error -> {
                viewModel._uiState.update { state ->
                    state.copy(isLoading = false, errorMessage = result.userMessage)
                }
            }
        }
    }
}
