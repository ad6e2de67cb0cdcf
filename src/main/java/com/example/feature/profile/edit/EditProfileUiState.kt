/*
 * Holds the whole profile-editing screen as one immutable snapshot: busy flags and upload
 * progress, editable form fields beside baseline copies of their loaded values, username-check
 * results, photo and gallery data, the interest selection with its limits, and per-section
 * feedback messages. The derived properties compare current values with the baselines to tell
 * which sections hold unsaved edits, so baselines must match the fields whenever data is loaded.
 */
package com.example.feature.profile.edit

import android.net.Uri
import com.example.data.model.GalleryPhoto
import com.example.data.model.Interest
import com.example.data.model.ProfileIdentityData
import com.example.data.model.User

/**
 * Defaults describe a screen still loading, with empty fields equal to their baselines, so no
 * section reports changes.
 */
data class EditProfileUiState(
    val isLoading: Boolean = true,
    val isSavingProfile: Boolean = false,
    val isSavingInterests: Boolean = false,
    val isUploadingPhoto: Boolean = false,
    val uploadPhotoProgress: Float = 0f,
    val isUploadingGallery: Boolean = false,
    val uploadGalleryProgress: Float = 0f,
    val isDeletingGallery: Boolean = false,

    val user: User? = null,
    val identity: ProfileIdentityData? = null,

    // Form Fields State
    val name: String = "",
    val username: String = "",
    val course: String = "",
    val academicYear: Int = 1,
    val gender: String = "male",
    val bio: String = "",

    // Baseline Initial Profile Values (for Dirty Checks)
    val initialName: String = "",
    val initialUsername: String = "",
    val initialCourse: String = "",
    val initialAcademicYear: Int = 1,
    val initialGender: String = "male",
    val initialBio: String = "",

    // Username Availability state
    val isCheckingUsername: Boolean = false,
    val isUsernameAvailable: Boolean? = null,
    val usernameAvailabilityMessage: String? = null,
    val usernameInlineError: String? = null,

    // Profile photo state
    val currentProfilePhoto: String? = null,
    val pendingPhotoUri: Uri? = null,

    // Gallery photos
    val galleryPhotos: List<GalleryPhoto> = emptyList(),

    // Interests state
    val availableInterests: List<Interest> = emptyList(),
    val selectedInterestIds: Set<Long> = emptySet(),
    val initialSelectedInterestIds: Set<Long> = emptySet(),
    val minimumInterests: Int = 3,
    val maximumInterests: Int = 8,

    // Status / Feedback Messages
    val profileErrorMessage: String? = null,
    val profileSuccessMessage: String? = null,
    val photoErrorMessage: String? = null,
    val photoSuccessMessage: String? = null,
    val galleryErrorMessage: String? = null,
    val gallerySuccessMessage: String? = null,
    val interestsErrorMessage: String? = null,
    val interestsSuccessMessage: String? = null
) {
    // Comparison ignores surrounding spaces, one leading "@" on usernames and gender case, so
    // "@ana " versus "ana" or "Male" versus "male" counts as unchanged, while course and name stay
    // case-sensitive.
    val hasUnsavedProfileChanges: Boolean
        get() = name.trim() != initialName.trim() ||
                username.trim().removePrefix("@") != initialUsername.trim().removePrefix("@") ||
                course.trim() != initialCourse.trim() ||
                academicYear != initialAcademicYear ||
                gender.trim().lowercase() != initialGender.trim().lowercase() ||
                bio.trim() != initialBio.trim()

    // Set equality ignores order, so toggling an interest on and off again reads as unchanged.
    val hasUnsavedInterestsChanges: Boolean
        get() = selectedInterestIds != initialSelectedInterestIds

    // With the default minimum, three selected interests meet it.
    val isMinInterestsMet: Boolean
        get() = selectedInterestIds.size >= minimumInterests

    // Uses >=, so 8 of 8 already counts as reached.
    val isMaxInterestsReached: Boolean
        get() = selectedInterestIds.size >= maximumInterests

    // A chosen but unsaved photo counts as a change, while gallery state never does.
    val hasAnyUnsavedChanges: Boolean
        get() = hasUnsavedProfileChanges || hasUnsavedInterestsChanges || pendingPhotoUri != null
}
