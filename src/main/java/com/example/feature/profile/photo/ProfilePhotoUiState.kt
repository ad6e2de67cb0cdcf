package com.example.feature.profile.photo

import android.net.Uri

/**
 * State of the profile photo step: the picked image (shown as a preview until it is uploaded)
 * and the upload's progress from 0 to 1.
 */
data class ProfilePhotoUiState(
    val selectedUri: Uri? = null,
    val isUploading: Boolean = false,
    val progress: Float = 0f,
    val errorMessage: String? = null,
    val successMessage: String? = null
)
