/*
 * Validates the deletion form and drives one delete request through SettingsRepository, exposing
 * the result as a read-only StateFlow of DeleteAccountUiState. The screen pushes edits through the
 * two change handlers, which also clear any error, and then calls deleteAccount. The view model
 * sets isLoading before launching, so repeat taps are dropped. It then settles on either isDeleted
 * or an errorMessage.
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

class DeleteAccountViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = SettingsRepository.getInstance(application)

    private val _uiState = MutableStateFlow(DeleteAccountUiState())
    val uiState: StateFlow<DeleteAccountUiState> = _uiState.asStateFlow()

    fun onPasswordChanged(value: String) {
        _uiState.update { it.copy(password = value, errorMessage = null) }
    }

    fun onConfirmationChanged(value: String) {
        _uiState.update { it.copy(confirmationText = value, errorMessage = null) }
    }

    /**
     * The user types DELETE, the word the repository sends as the confirmation, before the
     * password goes to the server.
     */
    fun deleteAccount() {
        val current = _uiState.value
        // Guards against a second request while the first is still collecting.
        if (current.isLoading) return
        val error = when {
            current.password.isBlank() -> "Please enter your password."
            // Checked only after the password, and case-sensitive after trimming: " DELETE "
            // passes, while "delete" gets this message.
            current.confirmationText.trim() != "DELETE" -> "Type DELETE to confirm."
            else -> null
        }
        if (error != null) {
            _uiState.update { it.copy(errorMessage = error) }
            return
        }

        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        viewModelScope.launch {
            // The password from the snapshot taken at the top is sent as typed, untrimmed. Loading
            // and Idle are ignored because isLoading is already true.
            repository.deleteAccount(current.password).collect { result ->
                when (result) {
                    is NetworkResult.Loading, is NetworkResult.Idle -> {}
                    is NetworkResult.Success -> _uiState.update { it.copy(isLoading = false, isDeleted = true) }
                    is NetworkResult.Error -> _uiState.update {
                        it.copy(isLoading = false, errorMessage = result.userMessage)
                    }
                }
            }
        }
    }
}
