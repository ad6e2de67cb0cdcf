/*
 * Collects the gallery photo flow to completion, applying each emission through
 * GalleryPhotosRefreshCollector.
 */
package com.example.feature.profile.edit

internal suspend fun EditProfileViewModel.refreshGalleryPhotos() {
  profileRepository.getGalleryPhotos().collect(GalleryPhotosRefreshCollector(this))
}
