/*
 * Drives a three-step password recovery flow: request a code for a login, verify a six-digit code,
 * then set a new password, with a cooldown on resending the code. Each public action reads a
 * snapshot of one MutableStateFlow and checks it locally. It then collects a repository Flow of
 * NetworkResult and folds Loading, Success and Error into copies of that state. Tokens move
 * forward: resetToken from the request feeds verifyOtp, and passwordResetToken from verification
 * feeds submitNewPassword. Routes are signalled through navigateToRoute, and startCountdown keeps
 * a single cancellable job that drives resendCooldownSeconds and isResendEnabled.
 */
package com.example.feature.auth.recovery

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.NetworkResult
import com.example.data.repository.PasswordRecoveryRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * All screen state lives in _uiState, which the screen observes through the read-only uiState;
 * each change is an immutable copy made inside update.
 */
class ForgotPasswordViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Every network call goes through this repository, and each returns a Flow that is collected
     * inside viewModelScope.
     */
    private val repository = PasswordRecoveryRepository.getInstance(application)

    private val _uiState = MutableStateFlow(ForgotPasswordUiState())
    val uiState: StateFlow<ForgotPasswordUiState> = _uiState.asStateFlow()

    /**
     * Holds the running cooldown job so that a new countdown, clearSensitiveData and onCleared can
     * cancel it; null until the first countdown starts.
     */
    private var countdownJob: Job? = null

    fun onLoginInputChanged(value: String) {
        // Editing any input clears errorMessage, so an old error does not stay beside new text.
        _uiState.update {
            it.copy(loginInput = value, errorMessage = null)
        }
    }

    fun onOtpChanged(value: String) {
        // Keeps only digits and caps them at six, so "12-34 56 7" becomes "123456".
        val sanitized = value.filter { it.isDigit() }.take(6)
        _uiState.update {
            it.copy(otp = sanitized, errorMessage = null)
        }

        // Submits on its own once six digits are present and no request is running; _uiState.value
        // already holds the new otp here, and verifyOtp repeats its own checks.
        if (sanitized.length == 6 && !_uiState.value.isLoading) {
            verifyOtp()
        }
    }

    fun onNewPasswordChanged(value: String) {
        _uiState.update {
            it.copy(newPasswordInput = value, errorMessage = null)
        }
    }

    fun onConfirmPasswordChanged(value: String) {
        _uiState.update {
            it.copy(confirmPasswordInput = value, errorMessage = null)
        }
    }

    fun sendResetCode() {
        val current = _uiState.value
        // The trimmed login is what gets sent, while the state keeps the text as typed.
        val loginInput = current.loginInput.trim()

        // Ignores repeat taps while a request from this screen is running.
        if (current.isLoading) return

        if (loginInput.isBlank()) {
            _uiState.update {
                it.copy(errorMessage = "Enter your email or username.")
            }
            return
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(isLoading = true, errorMessage = null)
            }

            repository.requestPasswordReset(loginInput = loginInput).collect { result ->
                when (result) {
                    is NetworkResult.Loading -> {
                        _uiState.update {
                            it.copy(isLoading = true)
                        }
                    }

                    is NetworkResult.Success -> {
                        val data = result.data
                        // Falls back to the login when the server returns no usable token
                        val nextResetToken = data.resetToken?.takeIf { it.isNotBlank() } ?: loginInput

                        // A Success whose body says success=false counts as a failure: no token is
                        // stored, no cooldown starts and the screen does not move.
                        if (!data.success) {
                            _uiState.update {
                                it.copy(
                                    isLoading = false,
                                    errorMessage = data.message ?: "Unable to proceed with verification code."
                                )
                            }
                            return@collect
                        }

                        // Uses a 60-second resend cooldown when the server gives no
                        // resendAvailableIn.
                        val cooldown = data.resendAvailableIn ?: 60

                        // Clears otp so that no earlier digits carry over to the verify screen,
                        // then asks for navigation; the route stays set until resetDestination
                        // clears it.
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                resetToken = nextResetToken,
                                maskedEmail = data.maskedEmail ?: maskLogin(loginInput),
                                otp = "",
                                infoMessage = data.message,
                                resendCooldownSeconds = cooldown,
                                isResendEnabled = false,
                                navigateToRoute = "forgot_password_verify"
                            )
                        }

                        // Started after the state update; the first tick writes the same cooldown
                        // value again and keeps resend disabled.
                        startCountdown(cooldown)
                    }

                    is NetworkResult.Error -> {
                        // Accepts retry_after as any Number and truncates it with toInt, so 30.7
                        // becomes 30.
                        val retryAfter = (result.safeData?.get("retry_after") as? Number)?.toInt()

                        // Only a 429 with a positive retry_after starts a cooldown; other errors
                        // leave the resend state as it was.
                        if (result.statusCode == 429 && retryAfter != null && retryAfter > 0) {
                            startCountdown(retryAfter)
                        }

                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                errorMessage = result.userMessage.ifBlank {
                                    "Unable to send the verification code right now."
                                }
                            )
                        }
                    }

                    NetworkResult.Idle -> Unit
                }
            }
        }
    }

    fun verifyOtp() {
        val current = _uiState.value
        // This is the token stored by sendResetCode, which may be the login itself when the server
        // sent none.
        val resetToken = current.resetToken.orEmpty()
        val otpCode = current.otp.trim()

        if (current.isLoading) return
        // A blank token means no request has succeeded, or clearSensitiveData has reset the state,
        // so the user is sent back to the first step.
        if (resetToken.isBlank()) {
            _uiState.update {
                it.copy(
                    errorMessage = "Password reset session expired. Please request a new code.",
                    navigateToRoute = "forgot_password"
                )
            }
            return
        }
        // Checks the trimmed length; onOtpChanged already limits input to six digits, so this
        // catches short codes entered by a direct call.
        if (otpCode.length != 6) {
            _uiState.update {
                it.copy(errorMessage = "Please enter all 6 digits of the verification code.")
            }
            return
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(isLoading = true, errorMessage = null)
            }

            repository.verifyResetOtp(
                resetToken = resetToken,
                otpCode = otpCode
            ).collect { result ->
                when (result) {
                    is NetworkResult.Loading -> {
                        _uiState.update {
                            it.copy(isLoading = true)
                        }
                    }

                    is NetworkResult.Success -> {
                        // Falls back to the reset token when the server returns no
                        // passwordResetToken, so submitNewPassword still has a token to send.
                        val tokenToUse = result.data.passwordResetToken ?: resetToken

                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                otp = "",
                                passwordResetToken = tokenToUse,
                                errorMessage = null,
                                navigateToRoute = "forgot_password_new_password"
                            )
                        }
                    }

                    is NetworkResult.Error -> {
                        // On error the typed otp stays; deleting and retyping a digit brings it
                        // back to six and submits it again through onOtpChanged.
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                errorMessage = result.userMessage.ifBlank {
                                    "Invalid verification code."
                                }
                            )
                        }
                    }

                    NetworkResult.Idle -> Unit
                }
            }
        }
    }

    /**
     * Uses isResending rather than isLoading, so a resend and a verify each track their own
     * progress flag.
     */
    fun resendOtp() {
        val current = _uiState.value
        val loginInput = current.loginInput.trim()

        // Does nothing while a resend is running or the cooldown has not enabled resend yet.
        if (current.isResending || !current.isResendEnabled) return

        if (loginInput.isBlank()) {
            _uiState.update {
                it.copy(errorMessage = "Enter your email or username.")
            }
            return
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(isResending = true, errorMessage = null, infoMessage = null)
            }

            repository.requestPasswordReset(loginInput = loginInput).collect { result ->
                when (result) {
                    is NetworkResult.Loading -> {
                        _uiState.update {
                            it.copy(isResending = true)
                        }
                    }

                    is NetworkResult.Success -> {
                        // A failed body sent no new code: it shows as an error and leaves the
                        // resend link as it was, with no new cooldown.
                        if (!result.data.success) {
                            _uiState.update {
                                it.copy(
                                    isResending = false,
                                    errorMessage = result.data.message ?: "Unable to resend verification code right now."
                                )
                            }
                            return@collect
                        }
                        val cooldown = result.data.resendAvailableIn ?: 60
                        // A null token keeps the reset token from the earlier request; unlike
                        // sendResetCode, it does not fall back to the login.
                        val newResetToken = result.data.resetToken ?: current.resetToken
                        // Stays on the verify screen: no navigation and no change to maskedEmail,
                        // but otp is cleared for the new code.
                        _uiState.update {
                            it.copy(
                                isResending = false,
                                resetToken = newResetToken,
                                otp = "",
                                infoMessage = result.data.message
                                    ?: "A new 6-digit verification code has been sent."
                            )
                        }
                        // Restarts the cooldown, cancelling any countdown that is still running.
                        startCountdown(cooldown)
                    }

                    is NetworkResult.Error -> {
                        // Uses the same 429 rule as sendResetCode: a positive retry_after starts a
                        // cooldown before the error is shown.
                        val retryAfter = (result.safeData?.get("retry_after") as? Number)?.toInt()
                        if (result.statusCode == 429 && retryAfter != null && retryAfter > 0) {
                            startCountdown(retryAfter)
                        }
                        _uiState.update {
                            it.copy(
                                isResending = false,
                                errorMessage = result.userMessage.ifBlank {
                                    "Unable to resend verification code right now."
                                }
                            )
                        }
                    }

                    NetworkResult.Idle -> Unit
                }
            }
        }
    }

    fun submitNewPassword() {
        val current = _uiState.value
        // Set only when verifyOtp succeeds, so a blank value means verification has not happened
        // in this session.
        val resetToken = current.passwordResetToken.orEmpty()
        val newPassword = current.newPasswordInput
        val confirmPassword = current.confirmPasswordInput

        if (current.isLoading) return

        if (resetToken.isBlank()) {
            _uiState.update {
                it.copy(
                    errorMessage = "Password reset session expired. Please start again.",
                    navigateToRoute = "forgot_password"
                )
            }
            return
        }

        // The checks run in order (session, both fields filled, at least 8 characters, match), and
        // only the first failure is shown.
        if (newPassword.isBlank() || confirmPassword.isBlank()) {
            _uiState.update {
                it.copy(errorMessage = "Please enter and confirm your new password.")
            }
            return
        }

        // Counts characters of the untrimmed input, so spaces count toward the minimum.
        if (newPassword.length < 8) {
            _uiState.update {
                it.copy(errorMessage = "Your password must contain at least 8 characters.")
            }
            return
        }

        if (newPassword != confirmPassword) {
            _uiState.update {
                it.copy(errorMessage = "Passwords do not match.")
            }
            return
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(isLoading = true, errorMessage = null)
            }

            // Passes loginInput from state untrimmed, while the earlier steps send a trimmed copy.
            repository.resetPassword(
                passwordResetToken = resetToken,
                newPassword = newPassword,
                confirmPassword = confirmPassword,
                loginInput = current.loginInput
            ).collect { result ->
                when (result) {
                    is NetworkResult.Loading -> {
                        _uiState.update {
                            it.copy(isLoading = true)
                        }
                    }

                    is NetworkResult.Success -> {
                        // Success wipes the tokens, code and password fields but keeps loginInput
                        // and maskedEmail, then sets isSuccess and the success route.
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                isSuccess = true,
                                resetToken = null,
                                otp = "",
                                passwordResetToken = null,
                                newPasswordInput = "",
                                confirmPasswordInput = "",
                                infoMessage = result.data.message
                                    ?: "Your Velvo password has been changed successfully.",
                                navigateToRoute = "forgot_password_success"
                            )
                        }
                    }

                    is NetworkResult.Error -> {
                        // On error the token and inputs stay, so the user can correct them and
                        // submit again.
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                errorMessage = result.userMessage.ifBlank {
                                    "Unable to reset your password right now."
                                }
                            )
                        }
                    }

                    NetworkResult.Idle -> Unit
                }
            }
        }
    }

    private fun startCountdown(totalSeconds: Int) {
        // Cancelling first stops two loops from writing resendCooldownSeconds at the same time.
        countdownJob?.cancel()

        // A zero or negative duration enables resend at once without launching a job.
        if (totalSeconds <= 0) {
            _uiState.update {
                it.copy(resendCooldownSeconds = 0, isResendEnabled = true)
            }
            return
        }

        // For totalSeconds=3 the state shows 3, 2, then 1, each for about a second, then 0 with
        // resend enabled. If the job is cancelled mid-loop, isResendEnabled stays false until
        // another countdown ends.
        countdownJob = viewModelScope.launch {
            var remaining = totalSeconds
            while (remaining > 0) {
                _uiState.update {
                    it.copy(
                        resendCooldownSeconds = remaining,
                        isResendEnabled = false
                    )
                }
                delay(1000)
                remaining--
            }

            _uiState.update {
                it.copy(
                    resendCooldownSeconds = 0,
                    isResendEnabled = true
                )
            }
        }
    }

    private fun maskLogin(input: String): String {
        return if (input.contains("@")) {
            val parts = input.split("@")
            val name = parts[0]
            val domain = parts.getOrNull(1).orEmpty()

            val maskedName = if (name.length <= 2) {
                name.take(1) + "***"
            } else {
                name.take(2) + "****"
            }

            "$maskedName@$domain"
        } else {
            if (input.length <= 3) input
            else input.take(2) + "****"
        }
    }

    /**
     * Cancels the cooldown and replaces the whole state with defaults, dropping inputs, tokens,
     * messages and any pending route, so later steps send the user back to the start.
     */
    fun clearSensitiveData() {
        countdownJob?.cancel()

        _uiState.value = ForgotPasswordUiState()
    }

    /**
     * Clears the route after the screen has acted on it; StateFlow keeps its last value, so
     * otherwise a new collector would see the same route again.
     */
    fun resetDestination() {
        _uiState.update {
            it.copy(navigateToRoute = null)
        }
    }

    /**
     * Clears only errorMessage; infoMessage stays until dismissInfo or the next request replaces
     * it.
     */
    fun dismissError() {
        _uiState.update {
            it.copy(errorMessage = null)
        }
    }

    fun dismissInfo() {
        _uiState.update {
            it.copy(infoMessage = null)
        }
    }

    /**
     * Stops a running cooldown when the ViewModel is cleared, along with the teardown of
     * viewModelScope.
     */
    override fun onCleared() {
        super.onCleared()
        countdownJob?.cancel()
    }
}
