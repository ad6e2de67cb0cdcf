/*
 * Copies a successfully fetched gallery photo list into the view model's UI state, and ignores
 * every other result.
 */
package com.example.feature.profile.edit

import com.example.data.model.GalleryPhoto
import com.example.data.model.NetworkResult

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class GalleryPhotosCollector(
    private val viewModel: EditProfileViewModel,
) : FlowCollector<NetworkResult<List<GalleryPhoto>>> {
    override suspend fun emit(result: NetworkResult<List<GalleryPhoto>>) {
        if (result is NetworkResult.Success) {
            val photos = result.data
            // An empty list keeps the current galleryPhotos, so photos the user load already put
            // in state are not wiped.
            if (photos.isNotEmpty()) {
                viewModel._uiState.update {
                    it.copy(
                        galleryPhotos = photos,
                    )
                }
            }
        }
    }
}
