/*
 * Applies a successful current-user result to the edit-profile UI state, setting the user and
 * current profile photo; loading, error and other results leave the state untouched.
 */
package com.example.feature.profile.edit

import com.example.data.model.NetworkResult
import com.example.data.model.User
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

public class CurrentUserCollector(private val viewModel: EditProfileViewModel) : FlowCollector<NetworkResult<User>> {
    override suspend fun emit(result: NetworkResult<User>) {
      if (result is NetworkResult.Success) {
        val user = result.data
        viewModel._uiState.update {
          // An empty user gallery keeps the photos already held in state instead of clearing them.
          it.copy(
            user = user,
            currentProfilePhoto = user.profilePhoto,
            galleryPhotos = if (user.galleryPhotos.isNotEmpty()) user.galleryPhotos else it.galleryPhotos,
          )
        }
      }
    }
}
