/*
 * Form state for editing profile details; the derived properties are recomputed from the fields on
 * every read.
 */
package com.example.feature.profile.details

data class ProfileDetailsUiState(
    val course: String = "",
    val academicYear: Int = 1,
    val gender: String = "male",
    val bio: String = "",
    val isSubmitting: Boolean = false,
    val errorMessage: String? = null,
    val successMessage: String? = null
) {
    val bioCharCount: Int
        get() = bio.length

    /**
     * A bio of exactly 500 characters passes, while 501 fails.
     */
    val isBioValid: Boolean
        get() = bio.length <= 500

    /**
     * Also needs no submission in progress, non-blank course and gender, and a year from 1 to 8.
     */
    val canSubmit: Boolean
        get() = !isSubmitting &&
            !course.isBlank() &&
            academicYear in 1..8 &&
            gender.isNotBlank() &&
            isBioValid
}
