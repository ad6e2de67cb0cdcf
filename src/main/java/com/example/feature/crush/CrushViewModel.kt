/*
 * Loads the list of match items from the Crush repository into one immutable state object that the
 * UI observes. The private MutableStateFlow is the only writable copy, and every change goes
 * through update with copy, so fields a change does not name keep their old values. loadMatches
 * runs at construction and drives the full-screen loading and error fields, while refreshMatches
 * collects the same repository flow but reports failures through snackbarMessage, which
 * clearSnackbar resets.
 */
package com.example.feature.crush

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.NetworkResult
import com.example.data.repository.CrushRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel untuk layar Crush.
 * - Memuat daftar [MatchItem][com.example.data.model.MatchItem] dari [CrushRepository]
 * - Expose [uiState] sebagai StateFlow immutable
 * - Bungkus data class UI state untuk single-source-of-truth
 */
class CrushViewModel(application: Application) : AndroidViewModel(application) {

    private val crushRepository = CrushRepository.getInstance(application)

    /**
     * Starts from the CrushUiState defaults, so isLoading is already true before the first result
     * arrives.
     */
    private val _uiState = MutableStateFlow(CrushUiState())
    val uiState: StateFlow<CrushUiState> = _uiState.asStateFlow()

    init {
        // Starts the first load as soon as the view model is created, without waiting for a call
        // from the UI.
        loadMatches()
    }

    /**
     * Memuat ulang data match dari sumber.
     */
    fun loadMatches() {
        // The flag is set before the coroutine starts, which is why the Loading branch below does
        // nothing; clearing errorMessage hides the previous error during a retry.
        _uiState.update { current ->
            current.copy(isLoading = true, errorMessage = null)
        }

        viewModelScope.launch {
            crushRepository.getMatches().collect { result ->
                when (result) {
                    is NetworkResult.Loading -> {
                        // Loading sudah ditandai lewat flag isLoading
                    }
                    is NetworkResult.Success -> {
                        _uiState.update { current ->
                            current.copy(
                                isLoading = false,
                                isRefreshing = false,
                                matches = result.data,
                                errorMessage = null,
                            )
                        }
                    }
                    is NetworkResult.Error -> {
                        // copy leaves matches untouched here, so a failed load keeps any list
                        // already loaded alongside the message.
                        _uiState.update { current ->
                            current.copy(
                                isLoading = false,
                                isRefreshing = false,
                                errorMessage = result.userMessage,
                            )
                        }
                    }
                    is NetworkResult.Idle -> {
                        // no-op
                    }
                }
            }
        }
    }

    /**
     * Muat ulang data; kegagalan ditampilkan lewat snackbar.
     */
    fun refreshMatches() {
        // Only isRefreshing is set; isLoading and errorMessage stay as they are, so a refresh does
        // not switch the screen back to its full loading state.
        _uiState.update { current ->
            current.copy(isRefreshing = true)
        }

        viewModelScope.launch {
            crushRepository.getMatches().collect { result ->
                when (result) {
                    is NetworkResult.Loading -> {
                        // handled via isRefreshing
                    }
                    is NetworkResult.Success -> {
                        _uiState.update { current ->
                            current.copy(
                                isRefreshing = false,
                                matches = result.data,
                                errorMessage = null,
                            )
                        }
                    }
                    is NetworkResult.Error -> {
                        // A refresh failure goes to snackbarMessage, not errorMessage, so the list
                        // already on screen stays visible.
                        _uiState.update { current ->
                            current.copy(
                                isRefreshing = false,
                                snackbarMessage = result.userMessage,
                            )
                        }
                    }
                    is NetworkResult.Idle -> {
                        // no-op
                    }
                }
            }
        }
    }

    /**
     * Menghapus pesan snackbar.
     */
    fun clearSnackbar() {
        // StateFlow emits only when the new state differs, so the message must be cleared after
        // showing; otherwise a second identical error yields an equal state and no new snackbar.
        _uiState.update { current ->
            current.copy(snackbarMessage = null)
        }
    }
}
