/*
 * Loads one match for a detail screen and exposes it as a single observable UI state. The match id
 * comes from saved navigation state. On creation, and on each later call to loadMatchDetails, the
 * current user is read, and for every user result the match list is collected and searched for
 * that id. Each outcome is copied into the existing state, so fields a branch does not set keep
 * their earlier values. Only one load runs at a time, tracked by loadJob.
 */
package com.example.feature.match

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.example.data.model.NetworkResult
import com.example.data.model.User
import com.example.data.repository.AuthRepository
import com.example.data.repository.CrushRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MatchViewModel(
    application: Application,
    savedStateHandle: SavedStateHandle
) : AndroidViewModel(application) {

    private val crushRepository = CrushRepository.getInstance(application)
    private val authRepository = AuthRepository.getInstance(application)

    private val _uiState = MutableStateFlow(MatchDetailUiState())
    private var loadJob: Job? = null
    val uiState: StateFlow<MatchDetailUiState> = _uiState.asStateFlow()

    /**
     * Accepts the id whether it was stored as a Long, as another number type or as text: "42"
     * gives 42, while unparsable text, a missing key or any other type gives 0. It is declared
     * above init, so it is already set when the first load runs.
     */
    private val matchIdArg: Long = when (val arg = savedStateHandle.get<Any>("matchId")) {
        is Long -> arg
        is Number -> arg.toLong()
        is String -> arg.toLongOrNull() ?: 0L
        else -> 0L
    }

    init {
        // Loading begins as soon as the view model is created; loadMatchDetails is public, so it
        // can be called again to reload, replacing a load still running.
        loadMatchDetails()
    }

    fun loadMatchDetails() {
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        
        // Cancelling the earlier collection keeps a stale load from writing into the state after
        // the reset above.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // Get current user
            authRepository.getCurrentUser().collect { result ->
                val user = (result as? NetworkResult.Success<User>)?.data
                _uiState.update { it.copy(currentUser = user) }
                
                // Fetch matches to locate the matching user detail
                crushRepository.getMatches().collect { matchResult ->
                    when (matchResult) {
                        is NetworkResult.Success -> {
                            // find returns the first item in list order, so if one item's id and
                            // another item's userId both equal the argument, the earlier item
                            // wins.
                            val allMatches = matchResult.data
                            // Match either by match ID or user ID; no such match is "not found"
                            val targetMatch = allMatches.find { it.id == matchIdArg || it.userId == matchIdArg }
                            
                            if (targetMatch != null) {
                                _uiState.update {
                                    it.copy(
                                        isLoading = false,
                                        match = targetMatch,
                                        errorMessage = null
                                    )
                                }
                            } else {
                                _uiState.update {
                                    it.copy(
                                        isLoading = false,
                                        errorMessage = "Match not found."
                                    )
                                }
                            }
                        }
                        is NetworkResult.Error -> {
                            // On error only isLoading and the message change; match keeps whatever
                            // value it held before.
                            _uiState.update {
                                it.copy(
                                    isLoading = false,
                                    errorMessage = matchResult.userMessage
                                )
                            }
                        }
                        is NetworkResult.Loading, is NetworkResult.Idle -> {}
                    }
                }
            }
        }
    }
}
