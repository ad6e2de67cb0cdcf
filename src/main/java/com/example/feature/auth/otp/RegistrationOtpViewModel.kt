/*
 * Drives a registration verification-code screen by keeping one immutable UI state in a StateFlow,
 * which each change replaces through copy and which callers can only read. Callers must call
 * initialize first; it stores the email and starts a one-second countdown that gates resending.
 * Typed input is filtered and submits itself at six digits. A successful verify triggers a second
 * repository call for profile status, which picks a route that the screen consumes and then clears
 * with resetDestination. A resend restarts the countdown using the cooldown the server returns.
 */
package com.example.feature.auth.otp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.core.navigation.CrushDestinations
import com.example.data.model.NetworkResult
import com.example.data.repository.AuthRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class RegistrationOtpViewModel(application: Application) : AndroidViewModel(application) {

    private val authRepository = AuthRepository.getInstance(application)
    /**
     * Only one countdown runs at a time, because startCountdown cancels the job held here before
     * it launches another.
     */
    private var countdownJob: Job? = null

    private val _uiState = MutableStateFlow(RegistrationOtpUiState())
    val uiState: StateFlow<RegistrationOtpUiState> = _uiState.asStateFlow()

    fun initialize(email: String, initialCountdown: Int) {
        // Zero or negative input falls back to 60, so isResendEnabled below is false whenever
        // initialize runs.
        val start = if (initialCountdown > 0) initialCountdown else 60
        _uiState.value = _uiState.value.copy(
            email = email,
            countdown = start,
            isResendEnabled = start <= 0,
            errorMessage = null,
            message = null
        )
        startCountdown(start)
    }

    fun onOtpChanged(value: String) {
        // Keeps digits only, at most 6 of them
        val filtered = value.filter { it.isDigit() }.take(6)
        _uiState.value = _uiState.value.copy(otp = filtered, errorMessage = null)

        // Automatically verify once all 6 digits are entered
        if (filtered.length == 6 && !_uiState.value.isLoading) {
            verifyOtp()
        }
    }

    private fun startCountdown(seconds: Int) {
        countdownJob?.cancel()
        // A non-positive value, such as a cooldown of 0 from resendOtp, enables resend at once
        // instead of starting the loop.
        if (seconds <= 0) {
            _uiState.value = _uiState.value.copy(countdown = 0, isResendEnabled = true)
            return
        }
        countdownJob = viewModelScope.launch {
            var remaining = seconds
            // With seconds = 3, the state shows 3, 2 and 1, each for about a second, and then the
            // line after the loop sets 0 and enables resend.
            while (remaining > 0) {
                _uiState.value = _uiState.value.copy(countdown = remaining, isResendEnabled = false)
                delay(1000)
                remaining--
            }
            _uiState.value = _uiState.value.copy(countdown = 0, isResendEnabled = true)
        }
    }

    fun verifyOtp() {
        val state = _uiState.value
        val email = state.email.trim()
        val otp = state.otp.trim()

        // A call made during a request returns before validation runs, so it leaves the error
        // message unchanged.
        if (state.isLoading) return

        if (otp.length != 6) {
            _uiState.value = state.copy(errorMessage = "Please enter all 6 digits of the verification code.")
            return
        }

        viewModelScope.launch {
            // isLoading stays true through Success and is cleared only by the Error branch or by
            // fetchProfileStatusAndNavigate.
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            authRepository.verifyRegistrationOtp(email, otp).collect { result ->
                when (result) {
                    is NetworkResult.Loading -> {
                        _uiState.value = _uiState.value.copy(isLoading = true)
                    }
                    is NetworkResult.Success -> {
                        // This runs in its own coroutine, so the spinner stays on until the
                        // profile status arrives.
                        fetchProfileStatusAndNavigate()
                    }
                    is NetworkResult.Error -> {
                        _uiState.value = _uiState.value.copy(
                            isLoading = false,
                            errorMessage = result.userMessage.ifBlank { "Invalid OTP code. Please try again." }
                        )
                    }
                    NetworkResult.Idle -> Unit
                }
            }
        }
    }

    private fun fetchProfileStatusAndNavigate() {
        viewModelScope.launch {
            authRepository.getProfileStatus().collect { statusResult ->
                when (statusResult) {
                    is NetworkResult.Loading -> Unit
                    is NetworkResult.Success -> {
                        // The otp is cleared along with setting the destination, so the field is
                        // empty if the user returns to this screen.
                        val target = CrushDestinations.routeForNextStep(statusResult.data.nextStep)
                        _uiState.value = _uiState.value.copy(isLoading = false, destination = target, otp = "")
                    }
                    is NetworkResult.Error -> {
                        // Default to select college if profile status call fails post-verification
                        _uiState.value = _uiState.value.copy(
                            isLoading = false,
                            destination = "onboarding_select_college",
                            otp = ""
                        )
                    }
                    NetworkResult.Idle -> Unit
                }
            }
        }
    }

    fun resendOtp() {
        val state = _uiState.value
        val email = state.email.trim()
        // The call does nothing during the cooldown or while a resend is pending, which ignores
        // double taps.
        if (!state.isResending && state.isResendEnabled) {
            viewModelScope.launch {
                _uiState.value = _uiState.value.copy(isResending = true, errorMessage = null, message = null)
                authRepository.resendRegistrationOtp(email).collect { result ->
                    when (result) {
                        is NetworkResult.Loading -> {
                            _uiState.value = _uiState.value.copy(isResending = true)
                        }
                        is NetworkResult.Success -> {
                            // A missing cooldown defaults to 60 seconds.
                            val cooldownSeconds = result.data.resendAvailableIn ?: 60
                            _uiState.value = _uiState.value.copy(
                                isResending = false,
                                message = result.data.message ?: "A new 6-digit verification code has been sent to your email."
                            )
                            startCountdown(cooldownSeconds)
                        }
                        is NetworkResult.Error -> {
                            _uiState.value = _uiState.value.copy(
                                isResending = false,
                                errorMessage = result.userMessage.ifBlank { "Unable to resend OTP. Please wait a moment." }
                            )
                        }
                        NetworkResult.Idle -> Unit
                    }
                }
            }
        }
    }

    /**
     * The screen calls this after it navigates, so the same destination is not acted on twice.
     */
    fun resetDestination() {
        _uiState.value = _uiState.value.copy(destination = null)
    }

    fun dismissInfo() {
        _uiState.value = _uiState.value.copy(message = null)
    }

    override fun onCleared() {
        super.onCleared()
        countdownJob?.cancel()
    }
}
