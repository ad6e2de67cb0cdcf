/*
 * A no-argument callback that passes the gallery list, the starting index and the title made of
 * the profile name followed by 's Gallery to onViewPhoto.
 */
package com.example.feature.profile.publicprofile

import com.example.data.model.PublicUserProfile

internal class ViewGalleryPhotos(
    private val onViewPhoto: (List<String>, Int, String) -> Unit,
    private val galleryPhotos: List<String>,
    private val index: Int,
    private val profile: PublicUserProfile,
) : () -> Unit {
    override fun invoke() {
        onViewPhoto(galleryPhotos, index, profile.name + "'s Gallery")
    }
}
