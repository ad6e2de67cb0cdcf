package com.example.feature.profile.edit

import com.example.data.model.NetworkResult
import com.example.data.model.User

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class UserCollector(
    private val viewModel: EditProfileViewModel,
) : FlowCollector<NetworkResult<User>> {
    override suspend fun emit(result: NetworkResult<User>) {
        when (result) {
            is NetworkResult.Idle -> Unit
            is NetworkResult.Loading -> {
                viewModel._uiState.update { it.copy(isLoading = true) }
            }
            is NetworkResult.Success -> {
                val user = result.data
                val loadedName = user.name.orEmpty()
                // Only one leading "@" is removed, so "@@bob" becomes "@bob".
                val loadedUsername = user.username.orEmpty().removePrefix("@")
                val loadedCourse = user.course.orEmpty()
                // A missing year or one outside 1..8 (the onboarding range) falls back to 1, so 9 becomes 1.
                val loadedYear = user.academicYear?.takeIf { it in 1..8 } ?: 1
                // A null or blank gender defaults to "male".
                val loadedGender = user.gender?.takeIf { it.isNotBlank() } ?: "male"
                val loadedBio = user.bio.orEmpty()
                val loadedProfilePhoto = user.profilePhoto
                val loadedGalleryPhotos = user.galleryPhotos

                // Course, year, gender and bio are overwritten by every Success, and their
                // initial copies are set to match. An empty gallery from the user keeps the
                // current gallery, so photos loaded separately are not wiped.
                viewModel._uiState.update { state ->
                    // Name and username already set from the profile identity are kept
                    state.copy(
                        isLoading = false,
                        user = user,
                        name = if (state.initialName.isNotBlank()) state.name else loadedName,
                        username = if (state.initialUsername.isNotBlank()) state.username else loadedUsername,
                        initialName = state.initialName.ifBlank { loadedName },
                        initialUsername = state.initialUsername.ifBlank { loadedUsername },
                        course = loadedCourse,
                        academicYear = loadedYear,
                        gender = loadedGender,
                        bio = loadedBio,
                        initialCourse = loadedCourse,
                        initialAcademicYear = loadedYear,
                        initialGender = loadedGender,
                        initialBio = loadedBio,
                    currentProfilePhoto = loadedProfilePhoto,
                    galleryPhotos = if (loadedGalleryPhotos.isNotEmpty()) loadedGalleryPhotos else state.galleryPhotos,
                )
            }
                // Runs after the state update, passing the user's interests to loadInterests.
                viewModel.loadInterests(user.interests)
            }
            is NetworkResult.Error -> {
                viewModel._uiState.update {
                    // Only the loading flag and profileErrorMessage change; data already loaded stays.
                    it.copy(isLoading = false, profileErrorMessage = result.userMessage)
                }
            }
        }
    }
}
