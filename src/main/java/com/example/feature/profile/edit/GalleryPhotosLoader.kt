/*
 * Collects the profile repository's gallery photo flow into a GalleryPhotosCollector.
 */
package com.example.feature.profile.edit

internal class GalleryPhotosLoader(
    private val viewModel: EditProfileViewModel,
) {
    suspend fun load() {
        viewModel.profileRepository.getGalleryPhotos()
            .collect(GalleryPhotosCollector(viewModel))
    }
}
