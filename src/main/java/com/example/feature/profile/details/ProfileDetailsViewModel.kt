/*
 * Keeps the state of a course, academic year, gender and bio form in one StateFlow, prefilled at
 * construction from the current user and then edited through the field handlers. Every change
 * replaces the whole state through update with copy, and each field handler also clears any shown
 * error. Submission checks canSubmit, then collects the repository's update flow, mapping Loading,
 * Success and Error to the submitting flag and the messages, and calls the caller's callback on
 * success. The prefill and user edits can interleave, so the prefill only writes values still at
 * their defaults.
 */
package com.example.feature.profile.details

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.NetworkResult
import com.example.data.repository.AuthRepository
import com.example.data.repository.ProfileOnboardingRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel for the course + gender onboarding screen.
 */
class ProfileDetailsViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = ProfileOnboardingRepository.getInstance(application)
    private val authRepository = AuthRepository.getInstance(application)

    /**
     * Private mutable source; the screen only sees the read-only view exposed below.
     */
    private val _uiState = MutableStateFlow(ProfileDetailsUiState())
    val uiState: StateFlow<ProfileDetailsUiState> = _uiState.asStateFlow()

    init {
        // Starting the load at construction lets fields fill before the first user input, and
        // running it on viewModelScope stops it when the ViewModel is cleared.
        loadExistingProfileDetails()
    }

    // Prefills fields the user hasn't touched yet with the stored profile values.
    private fun loadExistingProfileDetails() {
        viewModelScope.launch {
            // Only Success emissions touch the state, so a Loading or Error result leaves the form
            // unfilled without showing any message; each later Success applies the same
            // fill-only-defaults rule again.
            authRepository.getCurrentUser().collect { result ->
                if (result is NetworkResult.Success) {
                    val user = result.data
                    // Stored values fill only blank fields, the year only while it is still 1 and
                    // the gender only while it is still the default, so anything the user typed
                    // before this load arrived is kept.
                    _uiState.update { current ->
                        current.copy(
                            course = current.course.ifBlank { user.course ?: "" },
                            academicYear = if (current.academicYear == 1 && (user.academicYear ?: 0) > 0) {
                                // The condition just checked that the stored year is non-null and
                                // above 0, e.g. stored 3 with current 1 gives 3, while a stored
                                // null gives (0) > 0, which is false, so 1 is kept.
                                user.academicYear!!
                            } else {
                                current.academicYear
                            },
                            gender = if (current.gender == ProfileDetailsUiState().gender) {
                                // The default is read from a freshly built state, and the stored
                                // value is lowercased to match what onGenderSelected stores.
                                user.gender?.lowercase() ?: current.gender
                            } else {
                                current.gender
                            },
                            bio = current.bio.ifBlank { user.bio ?: "" }
                        )
                    }
                }
            }
        }
    }

    // ─── Field Updates ─────────────────────────────────────────────────────────

    fun onCourseChanged(course: String) {
        _uiState.update { it.copy(course = course, errorMessage = null) }
    }

    fun onAcademicYearSelected(year: Int) {
        _uiState.update { it.copy(academicYear = year, errorMessage = null) }
    }

    fun onGenderSelected(gender: String) {
        // Lowercasing keeps user choices in the same form as the prefilled value.
        _uiState.update { it.copy(gender = gender.lowercase(), errorMessage = null) }
    }

    fun onBioChanged(bio: String) {
        // Longer input is dropped silently, e.g. pasting 501 characters leaves the previous bio
        // and sets no error.
        if (bio.length <= 500) {
            _uiState.update { it.copy(bio = bio, errorMessage = null) }
        }
    }

    // ─── Submission ────────────────────────────────────────────────────────────

    /**
     * Validate and submit the profile details to the ProfileOnboardingRepository.
     * [onSuccess] triggers navigation to the next screen.
     */
    fun submitProfileDetails(onSuccess: () -> Unit) {
        // This snapshot is what gets sent, so edits made while the request runs are not included.
        val state = _uiState.value

        if (!state.canSubmit) {
            // Only the first matching check sets a message; if none match, the state is unchanged
            // and the method still returns.
            when {
                state.course.isBlank() -> {
                    _uiState.update { it.copy(errorMessage = "Please enter your course or major.") }
                }
                state.gender.isBlank() -> {
                _uiState.update { it.copy(errorMessage = "Please select your gender.") }
                }
                !state.isBioValid -> {
                    _uiState.update { it.copy(errorMessage = "Bio cannot exceed 500 characters.") }
                }
            }
            return
        }

        viewModelScope.launch {
            repository.updateProfile(
                course = state.course,
                gender = state.gender,
                academicYear = state.academicYear,
                bio = state.bio
            ).collect { result ->
                when (result) {
                    is NetworkResult.Loading -> {
                        _uiState.update { it.copy(isSubmitting = true, errorMessage = null) }
                    }
                    is NetworkResult.Success -> {
                        _uiState.update { 
                            it.copy(
                                isSubmitting = false, 
                                errorMessage = null,
                                successMessage = result.data
                            ) 
                        }
                        // Called after the state update, so the screen already holds
                        // successMessage, and once per Success emission of the flow.
                        onSuccess()
                    }
                    is NetworkResult.Error -> {
                        // Field values are kept so the user can retry after reading the message.
                        _uiState.update {
                            it.copy(
                                isSubmitting = false,
                                errorMessage = result.userMessage
                            )
                        }
                    }
                    is NetworkResult.Idle -> Unit
                }
            }
        }
    }

    fun clearError() {
        // Only the error is reset; any successMessage stays in the state.
        _uiState.update { it.copy(errorMessage = null) }
    }
}
