/*
 * Replaces the gallery photo list in the UI state with each successful result, even an empty one;
 * non-success results change nothing.
 */
package com.example.feature.profile.edit

import com.example.data.model.GalleryPhoto
import com.example.data.model.NetworkResult
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

public class GalleryPhotosRefreshCollector(private val viewModel: EditProfileViewModel) : FlowCollector<NetworkResult<List<GalleryPhoto>>> {
    override suspend fun emit(result: NetworkResult<List<GalleryPhoto>>) {
      // update applies the copy to the latest state value.
      if (result is NetworkResult.Success) viewModel._uiState.update {
        it.copy(galleryPhotos = result.data)
      }
    }
}
