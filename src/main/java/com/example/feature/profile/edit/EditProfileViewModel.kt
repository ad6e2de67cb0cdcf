/*
 * Holds the profile editor's state in one state flow and changes it in response to UI events.
 * Every change goes through _uiState.update, and each network action written here runs in
 * viewModelScope, collects a repository flow of NetworkResult values and acts only on Success or
 * Error, ignoring other results. The initial* fields hold baselines that a successful save moves
 * to the saved values, so a later save can skip requests whose fields are unchanged and a retyped
 * original username needs no availability check. Two jobs are kept for cancelling: the pending
 * username check and the latest account refresh, which runs after each successful details save,
 * upload or delete.
 */
package com.example.feature.profile.edit

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.NetworkResult
import com.example.data.repository.AuthRepository
import com.example.data.repository.ProfileOnboardingRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ViewModel for the profile editor: field edits with local validation, a debounced username
 * availability check, saving profile details and interests, and profile/gallery photo uploads.
 */
class EditProfileViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Internal rather than private, so other code in the module that is handed this view model,
     * such as the loaders and collector created below, can reach the repositories.
     */
    internal val authRepository = AuthRepository.getInstance(application)
    internal val profileRepository = ProfileOnboardingRepository.getInstance(application)

    /**
     * Single mutable source of the screen's state; internal, so code outside this class that holds
     * the view model can write to it, while the UI reads only the read-only uiState below. Every
     * write here uses update, which reapplies its lambda if another coroutine changed the value
     * meanwhile, so concurrent loads and saves don't drop each other's fields.
     */
    internal val _uiState = MutableStateFlow(EditProfileUiState())
    val uiState: StateFlow<EditProfileUiState> = _uiState.asStateFlow()

    /**
     * Holds the debounced availability check so the next username edit can cancel it; null until
     * the first check is launched.
     */
    private var checkUsernameJob: Job? = null
    /**
     * Holds the latest account refresh so refreshCanonicalAccountState can cancel it together with
     * its three child fetches.
     */
    private var refreshJob: Job? = null

    init {
        // Loading starts as soon as the view model is created, so the form fills without the
        // screen having to ask for it.
        loadData()
    }

    /**
     * Marks the screen as loading and starts the profile sections' loads as independent child
     * coroutines.
     */
    fun loadData() {
        // No job is kept for this coroutine, so calling loadData again, as the partial-save path
        // does, starts a fresh set of loaders without cancelling an earlier set.
        viewModelScope.launch {
            // isLoading is cleared only by the user collector, on success or failure. The
            // identity and gallery loads never touch it.
            _uiState.update { it.copy(isLoading = true, profileErrorMessage = null) }

            // The user load fills the form and then loads the interests the user has; the
            // identity load fills name and username; the gallery load fills the photos.
            launch { UserLoader(this@EditProfileViewModel).load() }
            launch { ProfileIdentityLoader(this@EditProfileViewModel).load() }
            launch { GalleryPhotosLoader(this@EditProfileViewModel).load() }
        }
    }

    /**
     * Collects the interest catalog and marks the interests named in [userInterestNames] as
     * selected.
     */
    internal fun loadInterests(userInterestNames: List<String>) {
        // Each call starts a new collection and keeps no handle to stop an earlier one.
        viewModelScope.launch {
            // The interest limits come with the catalog, so they are set here too.
            profileRepository.getInterests()
                .collect(InterestsCollector(this@EditProfileViewModel, userInterestNames))
        }
    }

    /**
     * Every field handler clears both profile messages, so a banner from the last save disappears
     * as soon as the user edits again.
     */
    fun onNameChanged(newName: String) {
        _uiState.update { it.copy(name = newName, profileErrorMessage = null, profileSuccessMessage = null) }
    }

    fun onUsernameChanged(newUsername: String) {
        // Strips the @ prefix and spaces, then validates the format locally so the debounced
        // availability check only runs for well-formed usernames.
        val cleaned = newUsername.removePrefix("@").replace(" ", "")
        // Baseline for the no-check shortcut below, with its leading @ stripped to match the
        // cleaned input.
        val initialClean = _uiState.value.initialUsername.removePrefix("@")
        // All availability fields are reset before any rule runs, so an answer or error for an
        // earlier value never stays visible for the new one.
        _uiState.update {
            it.copy(
                username = cleaned,
                isCheckingUsername = false,
                isUsernameAvailable = null,
                usernameAvailabilityMessage = null,
                usernameInlineError = null,
                profileErrorMessage = null,
                profileSuccessMessage = null
            )
        }

        // Cancelled before every outcome below, including the early returns, so a check still
        // waiting for its delay or its response can't report on a stale value.
        checkUsernameJob?.cancel()
        // The comparison ignores case: with initialUsername "@Alex", typing "ALEX" is treated as
        // the user's own name and marked available without a network call.
        if (cleaned.equals(initialClean, ignoreCase = true)) {
            _uiState.update {
                it.copy(
                    isCheckingUsername = false,
                    isUsernameAvailable = true,
                    usernameAvailabilityMessage = null,
                    usernameInlineError = null
                )
            }
            return
        }

        when {
            // Rules run in order and only the first failing one is shown: "a b" cleans to "ab" and
            // fails on length, while "ab-c" passes the length rules and fails the pattern.
            cleaned.length < 3 -> {
                _uiState.update {
                    it.copy(
                        isCheckingUsername = false,
                        isUsernameAvailable = false,
                        usernameInlineError = "Username must be at least 3 characters."
                    )
                }
                return
            }
            cleaned.length > 30 -> {
                _uiState.update {
                    it.copy(
                        isCheckingUsername = false,
                        isUsernameAvailable = false,
                        usernameInlineError = "Username must not exceed 30 characters."
                    )
                }
                return
            }
            !cleaned.matches(Regex("^[A-Za-z0-9._]+$")) -> {
                _uiState.update {
                    it.copy(
                        isCheckingUsername = false,
                        isUsernameAvailable = false,
                        usernameInlineError = "Allowed: letters, numbers, dots, and underscores."
                    )
                }
                return
            }
        }

        // Debounce: each edit that reaches here replaces this job, so typing "alice" quickly
        // leaves only the check for the final value; the earlier ones are cancelled during the 450
        // ms delay, before any request is made. isCheckingUsername turns true at once, before the
        // wait.
        checkUsernameJob = viewModelScope.launch {
            _uiState.update { it.copy(isCheckingUsername = true) }
            delay(450)
            profileRepository.checkUsername(cleaned).collect { result ->
                when (result) {
                    is NetworkResult.Success -> {
                        val availability = result.data
                        // A taken name sets isUsernameAvailable to false and shows an inline
                        // message; usernameAvailabilityMessage stays null on this path.
                        val isAvailable = availability.available
                        _uiState.update {
                            it.copy(
                                isCheckingUsername = false,
                                isUsernameAvailable = isAvailable,
                                usernameInlineError = if (isAvailable) null else "This username is already taken."
                            )
                        }
                    }
                    is NetworkResult.Error -> {
                        // On error availability goes back to unknown (null) rather than false, and
                        // the repository's message is shown inline.
                        _uiState.update { state ->
                            state.copy(
                                isCheckingUsername = false,
                                isUsernameAvailable = null,
                                usernameInlineError = result.userMessage
                            )
                        }
                    }
                    else -> Unit
                }
            }
        }
    }

    fun onCourseChanged(newCourse: String) {
        _uiState.update { it.copy(course = newCourse, profileErrorMessage = null, profileSuccessMessage = null) }
    }

    fun onAcademicYearChanged(newYear: Int) {
        _uiState.update { it.copy(academicYear = newYear, profileErrorMessage = null, profileSuccessMessage = null) }
    }

    fun onGenderChanged(newGender: String) {
        _uiState.update { it.copy(gender = newGender, profileErrorMessage = null, profileSuccessMessage = null) }
    }

    fun onBioChanged(newBio: String) {
        // Bio is capped at 500 characters
        if (newBio.length <= 500) {
            _uiState.update { it.copy(bio = newBio, profileErrorMessage = null, profileSuccessMessage = null) }
        }
    }

    /**
     * Validates a snapshot of the state, then commits identity (name and username) and the other
     * details as two separate requests, each skipped when its fields match their baselines. The
     * snapshot taken here is what gets sent, so edits made while the save runs are neither sent
     * nor copied into the new baselines.
     */
    fun saveProfileDetails(onSuccess: (() -> Unit)? = null) {
        val currentState = _uiState.value
        val nameVal = currentState.name.trim()
        val usernameVal = currentState.username.trim().removePrefix("@")
        val courseVal = currentState.course.trim()
        val bioVal = currentState.bio.trim()
        // Gender is compared and sent in lower case, so "Female" against a baseline of "female"
        // counts as unchanged.
        val genderVal = currentState.gender.trim().lowercase()

        // Pre-save validation rules
        if (nameVal.isBlank()) {
            // Checks run in field order and stop at the first failure, reported only through
            // profileErrorMessage; a blank name together with a bad username reports just the
            // name.
            _uiState.update { it.copy(profileErrorMessage = "Please enter your full name.") }
            return
        }
        if (usernameVal.length < 3) {
            _uiState.update { it.copy(profileErrorMessage = "Username must be at least 3 characters.") }
            return
        }
        if (usernameVal.length > 30) {
            _uiState.update { it.copy(profileErrorMessage = "Username must not exceed 30 characters.") }
            return
        }
        if (!usernameVal.matches(Regex("^[A-Za-z0-9._]+$"))) {
            _uiState.update { it.copy(profileErrorMessage = "Username can only contain letters, numbers, dots, and underscores.") }
            return
        }
        if (courseVal.isBlank()) {
            _uiState.update { it.copy(profileErrorMessage = "Please enter your course or major.") }
            return
        }
        if (genderVal.isBlank()) {
            _uiState.update { it.copy(profileErrorMessage = "Please select your gender.") }
            return
        }
        // Both comparisons trim the baselines the same way as the inputs, so padding spaces alone
        // never trigger a request. If both groups are unchanged, the coroutine makes no request
        // and goes straight to the success state.
        val lockedIdentityIsUnchanged =
            nameVal == currentState.initialName.trim() &&
                usernameVal == currentState.initialUsername.trim().removePrefix("@")

        val academicIsUnchanged = courseVal == currentState.initialCourse.trim() &&
            currentState.academicYear == currentState.initialAcademicYear &&
            genderVal == currentState.initialGender.trim().lowercase() &&
            bioVal == currentState.initialBio.trim()

        viewModelScope.launch {
            _uiState.update { it.copy(
                isSavingProfile = true,
                profileErrorMessage = null,
                profileSuccessMessage = null
            ) }

            // Stays false if the identity flow ends without a Success, so a stream that ends with
            // neither Success nor Error counts as a failure and shows the generic message.
            var identityCommitSucceeded = false
            var identityErrorMessage: String? = null
            if (!lockedIdentityIsUnchanged) {
                profileRepository.updateProfileIdentity(nameVal, usernameVal).collect { result ->
                    when (result) {
                        is NetworkResult.Success -> identityCommitSucceeded = true
                        is NetworkResult.Error -> {
                            identityCommitSucceeded = false
                            identityErrorMessage = result.userMessage
                        }
                        else -> Unit
                    }
                }
            } else {
                identityCommitSucceeded = true
            }

            // The details update is never attempted after an identity failure. usernameInlineError is
            // filled only when the message mentions "username" or "taken", so other failures show
            // only as profileErrorMessage.
            if (!identityCommitSucceeded) {
                _uiState.update {
                    it.copy(
                        isSavingProfile = false,
                        profileErrorMessage = identityErrorMessage ?: "Unable to update name and username.",
                        usernameInlineError = identityErrorMessage?.takeIf { error ->
                            error.contains("username", ignoreCase = true) ||
                                error.contains("taken", ignoreCase = true)
                        }
                    )
                }
                return@launch
            }

            // Reached only after the identity step succeeded or was skipped.
            if (!academicIsUnchanged) {
                // As with identity, a flow that ends without a Success is treated as a failure.
                var detailsSucceeded = false
                var detailsErrorMessage: String? = null
                profileRepository.updateProfile(courseVal, currentState.academicYear, genderVal, bioVal)
                    .collect { result ->
                        when (result) {
                            is NetworkResult.Success -> detailsSucceeded = true
                            is NetworkResult.Error -> {
                                detailsSucceeded = false
                                detailsErrorMessage = result.userMessage
                            }
                            else -> Unit
                        }
                    }

                if (!detailsSucceeded) {
                    // When the identity change reached the server but the details did not, only
                    // the name and username baselines move to the sent values, and a full reload
                    // starts so the form shows what the server now holds.
                    if (!lockedIdentityIsUnchanged && identityCommitSucceeded) {
                        _uiState.update { state ->
                            state.copy(
                                isSavingProfile = false,
                                initialName = nameVal,
                                initialUsername = usernameVal,
                                profileErrorMessage = "Name and username were updated, but some profile details could not be saved."
                            )
                        }
                        loadData()
                    } else {
                        // Otherwise nothing was committed by this save, so only the error is shown
                        // and every baseline stays as it was.
                        _uiState.update { state ->
                            state.copy(
                                isSavingProfile = false,
                                profileErrorMessage = detailsErrorMessage ?: "Unable to save profile details."
                            )
                        }
                    }
                    return@launch
                }
            }

            // Every baseline now equals the values sent, so a second save with no edits makes no
            // requests. The availability fields are cleared because the saved username is now the
            // user's own.
            _uiState.update { it.copy(
                isSavingProfile = false,
                initialName = nameVal,
                initialUsername = usernameVal,
                initialCourse = courseVal,
                initialAcademicYear = currentState.academicYear,
                initialGender = genderVal,
                initialBio = bioVal,
                isUsernameAvailable = null,
                usernameAvailabilityMessage = null,
                usernameInlineError = null,
                profileErrorMessage = null,
                profileSuccessMessage = "Saved successfully"
            ) }
            // The refresh is started but not awaited, so onSuccess runs right after the success
            // state is set, before fresh server data arrives.
            refreshCanonicalAccountState()
            onSuccess?.invoke()
        }
    }

    /**
     * Called after each successful details save, profile photo upload, gallery upload and gallery
     * delete.
     */
    internal fun refreshCanonicalAccountState() {
        // A newer refresh cancels the older one, so a late, older answer can't overwrite it.
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            // The three fetches run concurrently as separate children.
            launch { refreshCurrentUser() }
            launch { refreshProfileIdentity() }
            launch { refreshGalleryPhotos() }
        }
    }

    fun onSelectProfilePhoto(uri: Uri?) {
        // Picking a photo only stores its URI for preview; nothing is uploaded until
        // uploadProfilePhoto runs. A null uri clears the selection.
        _uiState.update { it.copy(pendingPhotoUri = uri, photoErrorMessage = null, photoSuccessMessage = null) }
    }

    fun clearProfilePhotoPreview() {
        // Ignored during an upload, so the preview stays in place until the upload's success
        // handler clears it.
        if (_uiState.value.isUploadingPhoto) return
        _uiState.update { it.copy(pendingPhotoUri = null, photoErrorMessage = null) }
    }

    /**
     * Reads the pending photo's bytes into memory and uploads them, reporting upload progress
     * into the UI state.
     */
    fun uploadProfilePhoto() {
        // Returns without any message when nothing is selected or an upload is already marked as
        // running.
        val uri = _uiState.value.pendingPhotoUri ?: return
        if (_uiState.value.isUploadingPhoto) return
        val appContext = getApplication<Application>()

        viewModelScope.launch {
            // Progress starts at 0.05 so the bar shows movement before the file is read; the
            // repository's callback then replaces it, and success sets it to 1f.
            _uiState.update {
                it.copy(
                    isUploadingPhoto = true,
                    uploadPhotoProgress = 0.05f,
                    photoSuccessMessage = null,
                    photoErrorMessage = null
                )
            }
            
            // Read bytes in background
            val bytes = readBytesFromUri(appContext, uri)
            // A null result (no stream or a read error) and an empty file are handled alike; the
            // selection is kept, so the user can try again.
            if (bytes == null || bytes.isEmpty()) {
                _uiState.update {
                    it.copy(
                        isUploadingPhoto = false,
                        photoErrorMessage = "Unable to read selected image. Please try again."
                    )
                }
                return@launch
            }

            // The resolver's type is used when it is known, otherwise JPEG is assumed; the file
            // name is built from the current time in milliseconds, as profile_<millis>.jpg.
            val mimeType = appContext.contentResolver.getType(uri) ?: "image/jpeg"
            val fileName = "profile_${System.currentTimeMillis()}.jpg"

            profileRepository.uploadProfilePhoto(bytes, mimeType, fileName) { progress ->
                _uiState.update { it.copy(uploadPhotoProgress = progress) }
            }.collect { result ->
                when (result) {
                    is NetworkResult.Success -> {
                        // pendingPhotoUri is cleared only on success; on error it stays, so the
                        // same picture can be uploaded again.
                        _uiState.update {
                            it.copy(
                                isUploadingPhoto = false,
                                pendingPhotoUri = null,
                                uploadPhotoProgress = 1f,
                                photoSuccessMessage = "Profile photo updated successfully."
                            )
                        }
                        // The success data is the server's message, so the new photo comes from
                        // reloading the user.
                        refreshCanonicalAccountState()
                    }
                    is NetworkResult.Error -> {
                        _uiState.update { state ->
                            state.copy(
                                isUploadingPhoto = false,
                                photoErrorMessage = result.userMessage
                            )
                        }
                    }
                    else -> Unit
                }
            }
        }
    }

    fun uploadGalleryPhoto(uri: Uri) {
        // The limit is checked against the locally held list, before the busy check, so with four
        // photos the limit message appears even while another upload is running.
        if (_uiState.value.galleryPhotos.size >= 4) {
            _uiState.update { it.copy(galleryErrorMessage = "Maximum 4 gallery photos allowed.") }
            return
        }
        // One gallery upload at a time; a second call while busy is ignored with no message.
        if (_uiState.value.isUploadingGallery) return
        val appContext = getApplication<Application>()

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isUploadingGallery = true,
                    uploadGalleryProgress = 0.05f,
                    gallerySuccessMessage = null,
                    galleryErrorMessage = null
                )
            }

            // The gallery uri is passed straight through and never stored in state; the same read
            // and empty checks apply as for the profile photo.
            val bytes = readBytesFromUri(appContext, uri)
            if (bytes == null || bytes.isEmpty()) {
                _uiState.update {
                    it.copy(
                        isUploadingGallery = false,
                        galleryErrorMessage = "Unable to read gallery image. Please try again."
                    )
                }
                return@launch
            }

            val mimeType = appContext.contentResolver.getType(uri) ?: "image/jpeg"
            val fileName = "gallery_${System.currentTimeMillis()}.jpg"

            profileRepository.uploadGalleryPhoto(bytes, mimeType, fileName) { progress ->
                _uiState.update { it.copy(uploadGalleryProgress = progress) }
            }.collect { result ->
                when (result) {
                    is NetworkResult.Success -> {
                        _uiState.update {
                            it.copy(
                                isUploadingGallery = false,
                                uploadGalleryProgress = 1f,
                                gallerySuccessMessage = "Gallery photo uploaded successfully."
                            )
                        }
                        // Reloads the gallery so the new photo shows and counts against the limit.
                        refreshCanonicalAccountState()
                    }
                    is NetworkResult.Error -> {
                        _uiState.update { state ->
                            state.copy(
                                isUploadingGallery = false,
                                galleryErrorMessage = result.userMessage
                            )
                        }
                    }
                    else -> Unit
                }
            }
        }
    }

    fun deleteGalleryPhoto(photoId: Long) {
        // Only one delete runs at a time. On success the photo is removed from the local list by
        // id, and a new refresh replaces any older one still running, which could bring it back.
        if (_uiState.value.isDeletingGallery) return
        viewModelScope.launch {
            _uiState.update { it.copy(isDeletingGallery = true, gallerySuccessMessage = null, galleryErrorMessage = null) }
            profileRepository.deleteGalleryPhoto(photoId).collect { result ->
                when (result) {
                    is NetworkResult.Success -> {
                        // Filtering by id removes the photo at once and frees a slot under the
                        // four-photo limit before the refresh returns; an id not in the list
                        // leaves the list unchanged.
                        _uiState.update { state ->
                            state.copy(
                                isDeletingGallery = false,
                                galleryPhotos = state.galleryPhotos.filter { it.id != photoId },
                                gallerySuccessMessage = "Photo deleted successfully."
                            )
                        }
                        refreshCanonicalAccountState()
                    }
                    is NetworkResult.Error -> {
                        _uiState.update { state ->
                            state.copy(
                                isDeletingGallery = false,
                                galleryErrorMessage = result.userMessage
                            )
                        }
                    }
                    else -> Unit
                }
            }
        }
    }

    fun toggleInterest(interestId: Long) {
        // Removing is always allowed, even at the maximum; only adding is limited.
        val currentIds = _uiState.value.selectedInterestIds
        if (currentIds.contains(interestId)) {
            // De-select
            _uiState.update {
                it.copy(
                    selectedInterestIds = currentIds - interestId,
                    interestsSuccessMessage = null,
                    interestsErrorMessage = null
                )
            }
        } else {
            // Select (max dynamic limit validation)
            if (_uiState.value.isMaxInterestsReached) {
                // Adding is refused whenever the state reports the maximum reached, and the
                // selection stays unchanged; the message takes maximumInterests from the state.
                _uiState.update { it.copy(interestsErrorMessage = "You can select up to ${_uiState.value.maximumInterests} interests.") }
                return
            }
            _uiState.update {
                it.copy(
                    selectedInterestIds = currentIds + interestId,
                    interestsSuccessMessage = null,
                    interestsErrorMessage = null
                )
            }
        }
    }

    fun saveInterests(onSuccess: (() -> Unit)? = null) {
        val currentState = _uiState.value
        // Only the minimum is checked before sending; the maximum is enforced while toggling.
        if (!currentState.isMinInterestsMet) {
            _uiState.update { it.copy(interestsErrorMessage = "Please select at least ${currentState.minimumInterests} interests.") }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isSavingInterests = true, interestsErrorMessage = null, interestsSuccessMessage = null) }
            // The selection is sent as it was when saveInterests was called, so toggles made
            // during the request are not included.
            profileRepository.saveInterests(currentState.selectedInterestIds.toList()).collect { result ->
                when (result) {
                    is NetworkResult.Success -> {
                        _uiState.update { state ->
                            state.copy(
                                isSavingInterests = false,
                                interestsSuccessMessage = "Interests updated successfully.",
                                // The baseline is the selection sent, so a toggle made during the
                                // save still counts as unsaved.
                                initialSelectedInterestIds = currentState.selectedInterestIds
                            )
                        }
                        onSuccess?.invoke()
                    }
                    is NetworkResult.Error -> {
                        _uiState.update { state ->
                            state.copy(
                                isSavingInterests = false,
                                interestsErrorMessage = result.userMessage
                            )
                        }
                    }
                    else -> Unit
                }
            }
        }
    }

    // Reads the bytes behind the given URI off the main thread.
    private suspend fun readBytesFromUri(
        context: Context,
        uri: Uri
    ): ByteArray? = withContext(Dispatchers.IO) {
        try {
            // Reads the whole stream into memory and closes it through use; a null stream from the
            // resolver gives null, and so does any exception while opening or reading.
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Each clear method resets only its own section's error and success pair, leaving other
     * sections' messages and all flags as they are.
     */
    fun clearProfileMessages() {
        _uiState.update { it.copy(profileErrorMessage = null, profileSuccessMessage = null) }
    }

    fun clearPhotoMessages() {
        _uiState.update { it.copy(photoErrorMessage = null, photoSuccessMessage = null) }
    }

    fun clearGalleryMessages() {
        _uiState.update { it.copy(galleryErrorMessage = null, gallerySuccessMessage = null) }
    }

    fun clearInterestsMessages() {
        _uiState.update { it.copy(interestsErrorMessage = null, interestsSuccessMessage = null) }
    }
}
