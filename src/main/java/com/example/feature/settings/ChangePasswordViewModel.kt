/*
 * Holds the three password fields and submits them. Each field setter also clears errorMessage.
 * changePassword first validates locally and then sets isLoading. It then collects the repository
 * flow, replacing the whole state on success and restoring the form with an error on failure.
 */
package com.example.feature.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.NetworkResult
import com.example.data.repository.SettingsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChangePasswordViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = SettingsRepository.getInstance(application)

    private val _uiState = MutableStateFlow(ChangePasswordUiState())
    val uiState: StateFlow<ChangePasswordUiState> = _uiState.asStateFlow()

    fun onCurrentPasswordChanged(value: String) {
        _uiState.update { it.copy(currentPassword = value, errorMessage = null) }
    }

    fun onNewPasswordChanged(value: String) {
        _uiState.update { it.copy(newPassword = value, errorMessage = null) }
    }

    fun onConfirmPasswordChanged(value: String) {
        _uiState.update { it.copy(confirmPassword = value, errorMessage = null) }
    }

    /**
     * Checks the fields with the same rules as the password reset (all filled, at least 8
     * characters, both new entries equal) before anything is sent.
     */
    fun changePassword() {
        // This one snapshot is used for both validation and the request, so edits made during the
        // request do not change what is sent.
        val current = _uiState.value
        if (current.isLoading) return

        // The first failing rule wins. For example, "abc" in every field fails the length rule
        // rather than the match rule, while "password1" and "password2" pass the length rule and
        // then fail the match rule.
        val error = when {
            // isBlank treats a field of only spaces as empty.
            current.currentPassword.isBlank() || current.newPassword.isBlank() || current.confirmPassword.isBlank() ->
                "Please fill in all password fields."
            // length counts UTF-16 characters.
            current.newPassword.length < 8 -> "Your new password must contain at least 8 characters."
            current.newPassword != current.confirmPassword -> "New passwords do not match."
            else -> null
        }
        if (error != null) {
            _uiState.update { it.copy(errorMessage = error) }
            return
        }

        // Setting isLoading before the launch means a second tap returns at the guard above.
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        viewModelScope.launch {
            // confirmPassword is sent as well and is equal to newPassword by this point.
            repository.changePassword(current.currentPassword, current.newPassword, current.confirmPassword).collect { result ->
                when (result) {
                    is NetworkResult.Loading, is NetworkResult.Idle -> {}
                    is NetworkResult.Success -> _uiState.update {
                        // The typed passwords are not kept once they have been used.
                        ChangePasswordUiState(successMessage = result.data)
                    }
                    is NetworkResult.Error -> _uiState.update {
                        // The typed fields are kept, so the user can correct them and submit
                        // again.
                        it.copy(isLoading = false, errorMessage = result.userMessage)
                    }
                }
            }
        }
    }
}
