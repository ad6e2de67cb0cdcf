/*
 * A no-argument callback that passes the photo list, the chosen photoIndex and the title made of
 * the profile name followed by 's Photo to onViewPhoto.
 */
package com.example.feature.profile.publicprofile

import com.example.data.model.PublicUserProfile

internal class ViewProfilePhoto(
    private val onViewPhoto: (List<String>, Int, String) -> Unit,
    private val galleryPhotos: List<String>,
    private val photoIndex: Int,
    private val profile: PublicUserProfile,
) : () -> Unit {
    override fun invoke() {
        onViewPhoto(galleryPhotos, photoIndex, profile.name + "'s Photo")
    }
}
