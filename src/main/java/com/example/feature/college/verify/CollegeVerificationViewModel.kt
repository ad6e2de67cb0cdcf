/*
 * Drives the college email step through one state flow: on creation it looks up the user's chosen
 * college, then sending a code flips isOtpSent and starts a resend countdown, verifying the code
 * calls back on success, and changing the email returns to the form. Every change goes through
 * _uiState.update, and countdownJob holds the one ticking coroutine so each path that restarts or
 * ends the countdown can cancel it first.
 */
package com.example.feature.college.verify

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.College
import com.example.data.model.NetworkResult
import com.example.data.repository.AuthRepository
import com.example.data.repository.CollegeRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Sends a verification code to the user's college email and checks it.
 */
class CollegeVerificationViewModel(application: Application) : AndroidViewModel(application) {
    private val collegeRepository = CollegeRepository.getInstance(application)
    private val authRepository = AuthRepository.getInstance(application)
    private var countdownJob: Job? = null

    private val _uiState = MutableStateFlow(CollegeVerificationUiState())
    val uiState: StateFlow<CollegeVerificationUiState> = _uiState.asStateFlow()

    init {
        loadSelectedCollege()
    }

    // The chosen college comes from the profile status (id and name); its entry in the college
    // directory adds the email domain. Without a college id nothing is shown.
    private fun loadSelectedCollege() {
        viewModelScope.launch {
            // first waits past Loading emissions to the first settled result; an error, or a
            // status without a college id, ends the lookup and leaves selectedCollege null.
            val status = authRepository.getProfileStatus().first { it !is NetworkResult.Loading }
            val data = (status as? NetworkResult.Success)?.data ?: return@launch
            val collegeId = data.collegeId ?: return@launch
            val colleges = collegeRepository.getColleges().first { it !is NetworkResult.Loading }
            // If the directory request fails or lacks this id, a College built from the profile's
            // id and name is used, with an empty name when the profile has none, so the email
            // domain is then absent.
            val college = (colleges as? NetworkResult.Success)?.data?.find { it.id == collegeId }
                ?: College(id = collegeId, name = data.collegeName ?: "")
            _uiState.update { it.copy(selectedCollege = college) }
        }
    }

    fun onCollegeEmailChanged(email: String) {
        _uiState.update { it.copy(collegeEmail = email, errorMessage = null) }
    }

    /**
     * Sends a code to the entered email. On success the screen moves to code entry and the resend
     * countdown starts from the server's retry_after.
     */
    fun sendVerificationOtp() {
        if (_uiState.value.isSendingOtp) return
        // Set before the request starts, so a second tap is ignored at once.
        _uiState.update { it.copy(isSendingOtp = true, errorMessage = null) }
        viewModelScope.launch {
            // The email is read when the request starts, so typing after the tap does not change
            // where the code goes; Loading and Idle results leave the state as it is.
            collegeRepository.sendCollegeOtp(_uiState.value.collegeEmail).collect { result ->
                when (result) {
                    is NetworkResult.Loading -> Unit
                    is NetworkResult.Success -> {
                        _uiState.update { it.copy(isSendingOtp = false, isOtpSent = true) }
                        // The countdown starts only after isOtpSent is set, e.g. a retryAfter of
                        // 30 keeps resend blocked for about 30 seconds.
                        startCountdown(result.data.retryAfter)
                    }
                    is NetworkResult.Error ->
                        _uiState.update { it.copy(isSendingOtp = false, errorMessage = result.userMessage) }
                    NetworkResult.Idle -> Unit
                }
            }
        }
    }

    /**
     * Sends a new code to the same email once the countdown has ended; the user stays in the
     * code step.
     */
    fun resendVerificationOtp() {
        // Since isOtpSent is already true, a successful resend keeps the code step and restarts
        // the countdown from the new retryAfter.
        if (_uiState.value.resendCountdown > 0) return
        sendVerificationOtp()
    }

    /**
     * Returns to the email step, keeping the typed email for editing.
     */
    fun onChangeEmailClicked() {
        // Cancelling first stops an old ticker from writing a non-zero countdown back after it is
        // reset to 0 here.
        countdownJob?.cancel()
        _uiState.update { it.copy(isOtpSent = false, resendCountdown = 0, errorMessage = null) }
    }

    /**
     * Checks the code; [onSuccess] runs once the server accepts it.
     */
    fun verifyOtp(otp: String, onSuccess: () -> Unit) {
        if (_uiState.value.isVerifyingOtp) return
        _uiState.update { it.copy(isVerifyingOtp = true, errorMessage = null) }
        viewModelScope.launch {
            collegeRepository.verifyCollegeOtp(otp).collect { result ->
                when (result) {
                    is NetworkResult.Loading -> Unit
                    is NetworkResult.Success -> {
                        // The countdown is stopped once the code is accepted; onSuccess runs in
                        // viewModelScope, so it is skipped if the ViewModel is cleared before the
                        // result arrives.
                        countdownJob?.cancel()
                        _uiState.update { it.copy(isVerifyingOtp = false) }
                        onSuccess()
                    }
                    is NetworkResult.Error ->
                        _uiState.update { it.copy(isVerifyingOtp = false, errorMessage = result.userMessage) }
                    NetworkResult.Idle -> Unit
                }
            }
        }
    }

    fun clearError() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    // Counts down one second at a time, e.g. 3 shows 3, 2, 1 and then 0.
    private fun startCountdown(seconds: Int) {
        // Only one countdown runs at a time; a seconds value of 0 or less skips the loop and sets
        // 0 at once.
        countdownJob?.cancel()
        countdownJob = viewModelScope.launch {
            var remaining = seconds
            while (remaining > 0) {
                _uiState.update { it.copy(resendCountdown = remaining) }
                delay(1000)
                remaining--
            }
            _uiState.update { it.copy(resendCountdown = 0) }
        }
    }
}
