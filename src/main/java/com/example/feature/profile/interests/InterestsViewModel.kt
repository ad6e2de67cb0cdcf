/*
 * Holds the interests screen state in one StateFlow and turns repository NetworkResult streams
 * into updates of it. Loading starts as soon as the ViewModel is built. Toggling enforces the
 * maximum from current state. Saving checks the minimum, then sends the selection and reports
 * success through a callback. Only the private MutableStateFlow is written, and the UI observes
 * the read-only view.
 */
package com.example.feature.profile.interests

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.example.data.model.NetworkResult
import com.example.data.repository.ProfileOnboardingRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class InterestsViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = ProfileOnboardingRepository.getInstance(application)
    private val _uiState = MutableStateFlow(InterestsUiState())
    val uiState: StateFlow<InterestsUiState> = _uiState.asStateFlow()

    init {
        loadInterests()
    }

    fun loadInterests() {
        // Each call launches its own collection in viewModelScope, so it is cancelled when the
        // ViewModel is cleared.
        viewModelScope.launch {
            repository.getInterests().collect { result ->
                when (result) {
                    is NetworkResult.Loading -> {
                        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
                    }
                    is NetworkResult.Success -> {
                        val data = result.data
                        // Preselects the items the server flags as selected; ids 2 and 5 flagged
                        // give selectedIds {2, 5}.
                        val initialSelected = data.interests.filter { it.selected }.map { it.id }.toSet()
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                interests = data.interests,
                                selectedIds = initialSelected,
                                minimumRequired = data.minimumRequired,
                                maximumAllowed = data.maximumAllowed,
                                errorMessage = null
                            )
                        }
                    }
                    is NetworkResult.Error -> {
                        // The interests and selection already held stay as they were; only the
                        // loading flag and message change.
                        _uiState.update { it.copy(isLoading = false, errorMessage = result.userMessage) }
                    }
                    is NetworkResult.Idle -> {}
                }
            }
        }
    }

    fun toggleInterest(interestId: Long) {
        // Removing an id is always allowed, even at the maximum; only adding is checked against
        // the limit.
        val current = _uiState.value.selectedIds
        if (interestId in current) {
            _uiState.update { it.copy(selectedIds = current - interestId, errorMessage = null) }
        } else {
            // With maximumAllowed 8 and 8 chosen, adding a ninth id only sets the error and leaves
            // selectedIds unchanged.
            if (_uiState.value.isMaxReached) {
                _uiState.update { it.copy(errorMessage = "You can select up to ${_uiState.value.maximumAllowed} interests.") }
                return
            }
            _uiState.update { it.copy(selectedIds = current + interestId, errorMessage = null) }
        }
    }

    fun saveInterests(onSuccess: () -> Unit) {
        // The ids sent are those in this snapshot, so later toggles are not part of this save.
        val state = _uiState.value
        if (!state.isMinMet) {
            _uiState.update { it.copy(errorMessage = "Please select at least ${state.minimumRequired} interests.") }
            return
        }
        // isSaving becomes true only when the repository emits Loading, so this check applies from
        // then on.
        if (state.isSaving) return

        viewModelScope.launch {
            repository.saveInterests(state.selectedIds.toList()).collect { result ->
                when (result) {
                    is NetworkResult.Loading -> {
                        _uiState.update { it.copy(isSaving = true, errorMessage = null) }
                    }
                    is NetworkResult.Success -> {
                        _uiState.update { it.copy(isSaving = false, errorMessage = null, successMessage = result.data) }
                        // Runs after the state already shows isSaving false and the success
                        // message.
                        onSuccess()
                    }
                    is NetworkResult.Error -> {
                        _uiState.update { it.copy(isSaving = false, errorMessage = result.userMessage) }
                    }
                    is NetworkResult.Idle -> {}
                }
            }
        }
    }

    /**
     * Leaves successMessage as it is.
     */
    fun clearError() = _uiState.update { it.copy(errorMessage = null) }
}
