/*
 * Holds the screen state for the main tab shell and exposes it as read-only flows. `selectTab`
 * either switches the current tab in `uiState` or, when the tab is already current, bumps that
 * tab's reselect counter so its screen can react. Notices are set and cleared directly in
 * `uiState`. Construction starts collecting the current user from `AuthRepository` and turns each
 * `NetworkResult` into loading, user and error fields of the same state.
 */
package com.example.feature.main

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.NetworkResult
import com.example.data.repository.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainShellViewModel(application: Application) : AndroidViewModel(application) {

    private val authRepository = AuthRepository.getInstance(application)

    /**
     * Single mutable source for the shell's state; every write goes through `update` with `copy`,
     * so fields not named in a change keep their previous values.
     */
    private val _uiState = MutableStateFlow(MainShellUiState())
    val uiState: StateFlow<MainShellUiState> = _uiState.asStateFlow()

    // Reselect triggers - incremented when the already selected tab is tapped again
    private val _homeReselectTrigger = MutableStateFlow(0L)
    /**
     * Each counter starts at 0 and only its changes matter: `StateFlow` drops equal values, so
     * incrementing makes every repeated tap a new emission, e.g. 0, then 1 on the first reselect,
     * then 2.
     */
    val homeReselectTrigger: StateFlow<Long> = _homeReselectTrigger.asStateFlow()
    private val _discoverReselectTrigger = MutableStateFlow(0L)
    val discoverReselectTrigger: StateFlow<Long> = _discoverReselectTrigger.asStateFlow()
    private val _crushReselectTrigger = MutableStateFlow(0L)
    val crushReselectTrigger: StateFlow<Long> = _crushReselectTrigger.asStateFlow()
    private val _profileReselectTrigger = MutableStateFlow(0L)
    val profileReselectTrigger: StateFlow<Long> = _profileReselectTrigger.asStateFlow()

    init {
        // Runs once per instance, so user loading begins as soon as the view model is created.
        loadCurrentUser()
    }

    /**
     * Switches to the specified tab. If the tab is already selected,
     * triggers a "reselect" event that individual screens can observe.
     */
    fun selectTab(tab: MainTab) {
        // The current tab is read before any update so a tap on it is treated as a reselect rather
        // than a switch.
        val currentTab = _uiState.value.currentTab
        
        if (currentTab == tab) {
            // User tapped the same tab - emit reselect trigger
            when (tab) {
                MainTab.HOME -> _homeReselectTrigger.update { it + 1 }
                MainTab.DISCOVER -> _discoverReselectTrigger.update { it + 1 }
                // `CREATE` has no counter, so tapping it while selected changes nothing.
                MainTab.CREATE -> { /* Create is a special case - no reselect */ }
                MainTab.CRUSH -> _crushReselectTrigger.update { it + 1 }
                MainTab.PROFILE -> _profileReselectTrigger.update { it + 1 }
            }
        } else {
            // Switch to the new tab
            _uiState.update { it.copy(currentTab = tab) }
        }
    }

    /**
     * Shows a notice message in the UI.
     */
    fun showNotice(message: String) {
        // Only one notice is held; a new message replaces any notice still shown.
        _uiState.update { it.copy(noticeMessage = message) }
    }

    /**
     * Clears the current notice message.
     */
    fun clearNotice() {
        _uiState.update { it.copy(noticeMessage = null) }
    }

    /**
     * Loads the current authenticated user.
     */
    fun loadCurrentUser() {
        // Each call launches another collector in `viewModelScope`, which ends when the view model
        // is cleared; earlier collections are not cancelled here.
        viewModelScope.launch {
            authRepository.getCurrentUser().collect { result ->
                when (result) {
                    is NetworkResult.Loading -> {
                        // Starting a load wipes any earlier error but keeps the last loaded user.
                        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
                    }
                    is NetworkResult.Success -> {
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                currentUser = result.data,
                                errorMessage = null
                            )
                        }
                    }
                    is NetworkResult.Error -> {
                        // On failure `currentUser` is left unchanged, so a previously loaded user
                        // stays visible next to the error message.
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                errorMessage = result.userMessage
                            )
                        }
                    }
                    is NetworkResult.Idle -> { /* Ignore */ }
                }
            }
        }
    }
}
