package com.example.feature.messages.inbox

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.NetworkResult
import com.example.data.repository.MessagingRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MessagesViewModel(application: Application) : AndroidViewModel(application) {

    private val messagingRepository = MessagingRepository.getInstance(application)

    private val _uiState = MutableStateFlow(MessagesUiState())
    val uiState: StateFlow<MessagesUiState> = _uiState.asStateFlow()

    /**
     * Called by the screen on every resume, so unread counts are fresh after leaving a thread. The
     * list already shown stays on screen while it reloads.
     */
    fun loadConversations() {
        viewModelScope.launch {
            messagingRepository.getInboxConversations().collect { result ->
                when (result) {
                    is NetworkResult.Loading -> _uiState.update { it.copy(isLoading = true, errorMessage = null) }
                    is NetworkResult.Success -> _uiState.update {
                        it.copy(conversations = result.data, isLoading = false, errorMessage = null)
                    }
                    is NetworkResult.Error -> _uiState.update {
                        it.copy(isLoading = false, errorMessage = result.userMessage)
                    }
                    is NetworkResult.Idle -> {}
                }
            }
        }
    }
}
