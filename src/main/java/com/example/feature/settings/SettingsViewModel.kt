/*
 * Keeps the settings screen state in one StateFlow and changes it only through copy-updates, so
 * observers see whole snapshots. Loading the profile starts at construction and folds each emitted
 * network result into the loading, user and error fields. The discoverability toggle flips the
 * user locally first, then replaces or restores it according to the repository's result. Logout
 * clears the stored token in a coroutine and calls back afterwards. The dismiss methods clear
 * banner messages once they have been shown.
 */
package com.example.feature.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.core.security.SecureTokenStorage
import com.example.data.model.NetworkResult
import com.example.data.repository.SettingsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SettingsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Obtained once per view model; every request below goes through it.
     */
    private val repository = SettingsRepository.getInstance(application)

    /**
     * Private mutable backing flow; only this class writes it, and callers get the read-only view
     * below.
     */
    private val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    /**
     * Runs at construction, so the first profile request starts before any screen collects the
     * state.
     */
    init {
        loadSettingsProfile()
    }

    /**
     * Each call launches a new collection; calling it again while one is still running leaves both
     * collecting and writing the same fields.
     */
    fun loadSettingsProfile() {
        viewModelScope.launch {
            repository.getCurrentUser().collect { result ->
                when (result) {
                    is NetworkResult.Loading -> {
                        // Clears any stale error when a reload begins.
                        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
                    }
                    is NetworkResult.Success -> {
                        _uiState.update { it.copy(isLoading = false, user = result.data, errorMessage = null) }
                    }
                    is NetworkResult.Error -> {
                        // On error the previous user is kept, so a failed refresh still shows the
                        // last loaded profile.
                        _uiState.update {
                            it.copy(isLoading = false, errorMessage = result.userMessage)
                        }
                    }
                    is NetworkResult.Idle -> {}
                }
            }
        }
    }

    fun setDiscoverability(enabled: Boolean) {
        // Without a loaded user there is nothing to toggle, so the call returns without changing
        // anything.
        val currentUser = _uiState.value.user ?: return

        // Optimistically update UI locally
        _uiState.update {
            // The user already carries the requested value before the server answers; the flag
            // marks the request as in flight.
            it.copy(
                user = currentUser.copy(isDiscoverable = enabled),
                isTogglingDiscoverable = true,
            )
        }

        viewModelScope.launch {
            repository.toggleDiscoverability(enabled).collect { result ->
                when (result) {
                    is NetworkResult.Idle, is NetworkResult.Loading -> {}
                    is NetworkResult.Success -> {
                        _uiState.update {
                            // The server's returned value wins over the optimistic one, so if
                            // enabled was true but data comes back false, the user ends up hidden
                            // and the hidden message is shown.
                            it.copy(
                                isTogglingDiscoverable = false,
                                user = it.user?.copy(isDiscoverable = result.data),
                                successMessage = if (result.data) "You are now discoverable on CRUSH" else "You are now hidden from Discover",
                            )
                        }
                    }
                    is NetworkResult.Error -> {
                        // currentUser was captured before the optimistic change, so restoring it
                        // undoes the flip.
                        _uiState.update {
                            it.copy(
                                isTogglingDiscoverable = false,
                                // If API fails, revert optimistic UI to prior avalue
                                user = currentUser,
                                errorMessage = result.userMessage,
                            )
                        }
                    }
                }
            }
        }
    }

    fun logout(onSuccess: () -> Unit) {
        // Set before launching so the screen can show progress at once.
        _uiState.update { it.copy(isLoggingOut = true) }
        viewModelScope.launch {
            // Clear stored authentication tokens securely
            SecureTokenStorage.getInstance(getApplication()).clearToken()
            _uiState.update { it.copy(isLoggingOut = false) }
            // Runs only after the token has been cleared and the flag reset.
            onSuccess()
        }
    }

    /**
     * Clears both messages at once; the two methods below each clear only one.
     */
    fun dismissMessage() {
        _uiState.update { it.copy(errorMessage = null, successMessage = null) }
    }

    fun dismissError() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    fun dismissSuccess() {
        _uiState.update { it.copy(successMessage = null) }
    }
}
