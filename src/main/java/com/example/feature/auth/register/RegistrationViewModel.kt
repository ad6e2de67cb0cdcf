/*
 * Holds the state of a sign-up form and turns edits into validated registration requests. Each
 * input handler writes a normalized value into one shared immutable state object and clears that
 * field's error and the general error. submitRegistration checks every field again in one pass
 * and, only if all pass, collects the repository's result flow and maps its loading, success and
 * error emissions back into the same state. A successful result stays in the state as a one-shot
 * event until resetSuccessEvent clears it.
 */
package com.example.feature.auth.register

import android.app.Application
import android.util.Patterns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.NetworkResult
import com.example.data.repository.AuthRepository
import java.time.LocalDate
import java.time.Period
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class RegistrationViewModel(application: Application) : AndroidViewModel(application) {

    private val authRepository = AuthRepository.getInstance(application)

    /**
     * Every change replaces the whole value with a copy, so observers of uiState always get one
     * consistent snapshot and never a half-updated form.
     */
    private val _uiState = MutableStateFlow(RegistrationUiState())
    val uiState: StateFlow<RegistrationUiState> = _uiState.asStateFlow()

    /**
     * The match must cover the whole string, so " ana.b" fails on the space and "ab" fails as too
     * short, while "ana.b_9" passes.
     */
    private val usernameRegex = Regex("^[a-z0-9._]{3,30}$")

    fun onNameChanged(value: String) {
        _uiState.value = _uiState.value.copy(name = value, nameError = null, generalError = null)
    }

    fun onUsernameChanged(value: String) {
        // Lowercasing and trimming happen on every keystroke, so typing "Ana_B " stores "ana_b"
        // and the field shows the normalized text.
        _uiState.value = _uiState.value.copy(
            username = value.lowercase().trim(),
            usernameError = null,
            generalError = null
        )
    }

    fun onEmailChanged(value: String) {
        _uiState.value = _uiState.value.copy(
            email = value.trim(),
            emailError = null,
            generalError = null
        )
    }

    fun onDateOfBirthSelected(year: Int, month: Int, dayOfMonth: Int) {
        // Locale.ROOT keeps ASCII digits whatever the device's locale, so submit can parse it.
        val isoDate = String.format(Locale.ROOT, "%04d-%02d-%02d", year, month, dayOfMonth)
        // This text is only shown to the user, day first; submit parses the ISO value instead.
        val displayDate = String.format("%02d/%02d/%04d", dayOfMonth, month, year)

        // Starting at false means any exception, such as month 0 or day 31 in a 30-day month from
        // LocalDate.of, leaves the date rejected.
        var ageValid = false
        try {
            val birthDate = LocalDate.of(year, month, dayOfMonth)
            val today = LocalDate.now()
            // Only completed years count, so someone 17 years and 11 months old gets 17 and is
            // rejected.
            val age = Period.between(birthDate, today).years
            ageValid = age in 18..100
        } catch (e: Exception) {
            // An invalid date leaves the age marked as invalid
        }

        // The age error appears as soon as a date is picked, whereas the other handlers only clear
        // their errors.
        val ageError = if (!ageValid) "You must be 18 or older to use CRUSH." else null

        _uiState.value = _uiState.value.copy(
            dateOfBirth = isoDate,
            selectedDateText = displayDate,
            dobError = ageError,
            generalError = null
        )
    }

    fun onPasswordChanged(value: String) {
        _uiState.value = _uiState.value.copy(
            password = value,
            passwordError = null,
            generalError = null
        )
    }

    fun onConfirmPasswordChanged(value: String) {
        _uiState.value = _uiState.value.copy(
            confirmPassword = value,
            confirmPasswordError = null,
            generalError = null
        )
    }

    fun dismissGeneralError() {
        _uiState.value = _uiState.value.copy(generalError = null)
    }

    /**
     * Change handlers only clear errors, so all checks live here; the age is recomputed against
     * today's date.
     */
    fun submitRegistration() {
        val current = _uiState.value
        
        val name = current.name.trim()
        val username = current.username.trim().lowercase()
        val email = current.email.trim()
        val password = current.password
        val confirmPassword = current.confirmPassword
        val dob = current.dateOfBirth.trim()

        // Every check runs even after a failure, so the user sees all field errors at once instead
        // of one per attempt.
        var hasErrors = false
        var nameErr: String? = null
        var usernameErr: String? = null
        var emailErr: String? = null
        var dobErr: String? = null
        var passErr: String? = null
        var confirmPassErr: String? = null

        // Validation
        if (name.length !in 2..100) {
            nameErr = "Name must be between 2 and 100 characters."
            hasErrors = true
        }

        if (!usernameRegex.matches(username)) {
            usernameErr = "Username must be 3–30 characters (lowercase letters, numbers, dots, underscores)."
            hasErrors = true
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailErr = "Please enter a valid personal email address."
            hasErrors = true
        }

        if (dob.isBlank()) {
            dobErr = "Please select your date of birth."
            hasErrors = true
        } else {
            try {
                // This relies on the year-month-day text built in onDateOfBirthSelected; any text
                // that fails to parse falls to the "Invalid date of birth" message.
                val birthDate = LocalDate.parse(dob, DateTimeFormatter.ISO_LOCAL_DATE)
                val age = Period.between(birthDate, LocalDate.now()).years
                if (age < 18 || age > 100) {
                    dobErr = "You must be 18 or older to use CRUSH."
                    hasErrors = true
                }
            } catch (e: Exception) {
                dobErr = "Invalid date of birth."
                hasErrors = true
            }
        }

        if (password.length < 8) {
            passErr = "Password must be at least 8 characters."
            hasErrors = true
        }

        // This runs regardless of the length check, so a short and mismatched password shows both
        // errors.
        if (password != confirmPassword) {
            confirmPassErr = "Passwords do not match."
            hasErrors = true
        }

        if (hasErrors) {
            // Copying every error slot, including nulls, also clears stale errors on fields that
            // now pass.
            _uiState.value = current.copy(
                nameError = nameErr,
                usernameError = usernameErr,
                emailError = emailErr,
                dobError = dobErr,
                passwordError = passErr,
                confirmPasswordError = confirmPassErr
            )
            return
        }

        // Submit to repository
        viewModelScope.launch {
            // The flow is collected inside viewModelScope, so collection stops if the view model
            // is cleared mid-request.
            authRepository.register(
                name = name,
                username = username,
                email = email,
                password = password,
                dateOfBirth = dob
            ).collect { result ->
                when (result) {
                    is NetworkResult.Loading -> {
                        _uiState.value = _uiState.value.copy(
                            isLoading = true,
                            generalError = null
                        )
                    }
                    is NetworkResult.Success -> {
                        // Both passwords are wiped from memory-held state once the account is
                        // created.
                        _uiState.value = _uiState.value.copy(
                            isLoading = false,
                            registerResult = result.data,
                            password = "",
                            confirmPassword = ""
                        )
                    }
                    is NetworkResult.Error -> {
                        // A blank server message falls back to a generic text so the banner is
                        // never empty.
                        _uiState.value = _uiState.value.copy(
                            isLoading = false,
                            generalError = result.userMessage.ifBlank {
                                "Registration failed. Please check your details."
                            }
                        )
                    }
                    is NetworkResult.Idle -> {
                        // Keep idle state
                    }
                }
            }
        }
    }

    /**
     * Call after handling registerResult so a later recomposition or re-collection does not act on
     * the same success twice.
     */
    fun resetSuccessEvent() {
        _uiState.value = _uiState.value.copy(registerResult = null)
    }
}
