/*
 * Keeps the college selection screen's state in one StateFlow, fed by two repository flows: the
 * college list loaded at construction and the selection request for the college the user
 * confirmed. A tap stores a pending college for a confirmation dialog. Confirming sends that
 * college's id, and on success it clears the pending college, sets selectSuccess and calls the
 * given callback. After a Loading result sets isSelecting, taps, dismissals and further
 * confirmations are ignored until the request ends.
 */
package com.example.feature.college.select

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.College
import com.example.data.model.NetworkResult
import com.example.data.repository.CollegeRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CollegeSelectionViewModel(application: Application) : AndroidViewModel(application) {
    private val collegeRepository = CollegeRepository.getInstance(application)

    private val _uiState = MutableStateFlow(CollegeSelectionUiState())
    val uiState: StateFlow<CollegeSelectionUiState> = _uiState.asStateFlow()

    init {
        loadColleges()
    }

    fun loadColleges() {
        viewModelScope.launch {
            // Each call launches its own collection, so calling it again while an earlier load is
            // running gives two collectors, and whichever emits last writes colleges and
            // isLoading.
            collegeRepository.getColleges().collect { result ->
                when (result) {
                    is NetworkResult.Loading ->
                        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
                    is NetworkResult.Success ->
                        _uiState.update { it.copy(isLoading = false, colleges = result.data, errorMessage = null) }
                    is NetworkResult.Error ->
                        _uiState.update { it.copy(isLoading = false, errorMessage = result.userMessage) }
                    // Idle leaves the state unchanged.
                    NetworkResult.Idle -> Unit
                }
            }
        }
    }

    fun onSearchQueryChanged(query: String) {
        _uiState.update { it.copy(searchQuery = query) }
    }

    fun onCollegeTapped(college: College) {
        if (_uiState.value.isSelecting) return
        _uiState.update { it.copy(selectedCollegeForConfirmation = college) }
    }

    fun dismissConfirmationDialog() {
        if (_uiState.value.isSelecting) return
        _uiState.update { it.copy(selectedCollegeForConfirmation = null) }
    }

    fun confirmCollegeSelection(onSuccess: () -> Unit) {
        val college = _uiState.value.selectedCollegeForConfirmation ?: return
        // isSelecting turns true only when the flow emits Loading, so this guard blocks repeats
        // from that point on.
        if (_uiState.value.isSelecting) return

        viewModelScope.launch {
            collegeRepository.selectCollege(college.id).collect { result ->
                when (result) {
                    is NetworkResult.Loading ->
                        _uiState.update { it.copy(isSelecting = true, errorMessage = null) }
                    is NetworkResult.Success -> {
                        _uiState.update {
                            it.copy(
                                isSelecting = false,
                                selectedCollegeForConfirmation = null,
                                selectSuccess = true
                            )
                        }
                        // Runs after the state update, so selectSuccess is already true when the
                        // callback runs.
                        onSuccess()
                    }
                    is NetworkResult.Error ->
                        _uiState.update {
                            // The pending college is kept, so the dialog can be confirmed again
                            // after an error.
                            it.copy(isSelecting = false, errorMessage = result.userMessage)
                        }
                    NetworkResult.Idle -> Unit
                }
            }
        }
    }

    fun clearError() {
        _uiState.update { it.copy(errorMessage = null) }
    }
}
