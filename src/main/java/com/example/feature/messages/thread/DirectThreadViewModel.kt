/*
 * Holds the state of one direct-message thread and keeps it in step with the repository's flows.
 * start chooses the partner and calls loadThread, whose collector folds each NetworkResult into
 * uiState and, after a successful load, marks the partner's messages read. sendMessage rejects
 * empty, repeated or disallowed sends and sets isSending before it launches. When the server
 * accepts a message it calls loadThread again. Every update copies the latest state, so fields a
 * path does not touch are kept.
 */
package com.example.feature.messages.thread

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

class DirectThreadViewModel(application: Application) : AndroidViewModel(application) {

    private val messagingRepository = MessagingRepository.getInstance(application)

    private val _uiState = MutableStateFlow(DirectThreadUiState())
    val uiState: StateFlow<DirectThreadUiState> = _uiState.asStateFlow()

    /**
     * Id of the open thread's partner, 0 until start runs; a call of start(0) therefore matches it
     * and loads nothing.
     */
    private var partnerId: Long = 0L

    /**
     * Opens the thread with this user. The screen calls it on every composition of a new userId; a
     * repeat call for the same user loads nothing.
     */
    fun start(userId: Long) {
        if (partnerId == userId) return
        partnerId = userId
        loadThread()
    }

    /**
     * Loads partner, messages and chat permission, then marks the partner's messages read. Only
     * the first load shows the full loader; reloads keep the messages on screen.
     */
    fun loadThread() {
        // Copied before launching, so this load fetches and marks read for the partner it began
        // with even if start changes partnerId while it runs.
        val userId = partnerId
        viewModelScope.launch {
            messagingRepository.getDirectThread(userId).collect { result ->
                when (result) {
                    is NetworkResult.Loading -> _uiState.update {
                        // Clearing errorMessage here hides an earlier failure as soon as a retry
                        // begins.
                        it.copy(isLoadingInitial = it.partnerUser == null, errorMessage = null)
                    }
                    is NetworkResult.Success -> {
                        // State is written first, so the messages appear before the read-mark
                        // request; the inner collect then suspends this collector until marking
                        // finishes, so a later emission of the thread flow waits for it.
                        _uiState.update {
                            it.copy(
                                partnerUser = result.data.user,
                                messages = result.data.messages,
                                permission = result.data.permission,
                                isLoadingInitial = false,
                                errorMessage = null
                            )
                        }
                        // Silent: the repository reports no failure for this call.
                        messagingRepository.markDirectChatRead(userId).collect {}
                    }
                    is NetworkResult.Error -> _uiState.update {
                        // An error keeps the partner and messages already shown, so a failed
                        // reload leaves the thread on screen.
                        it.copy(
                            isLoadingInitial = false,
                            errorMessage = result.userMessage,
                            isSessionExpired = result.isUnauthorized
                        )
                    }
                    is NetworkResult.Idle -> {}
                }
            }
        }
    }

    fun onMessageInputChanged(text: String) {
        // Typing clears the last send error, so a refusal message stays only until the user edits
        // the text.
        _uiState.update { it.copy(messageInput = text, sendErrorMessage = null) }
    }

    /**
     * Sends the typed text within the current permission. On success the thread is reloaded so the
     * message shows as the server stored it; a refusal (limit reached) keeps the text and shows
     * the server's reason, and either way the permission the server returned replaces the old one.
     */
    fun sendMessage() {
        val state = _uiState.value
        val text = state.messageInput.trim()
        // Example: an input of "  hi  " is sent as "hi", while "   " trims to empty and returns
        // before any request.
        if (text.isEmpty() || state.isSending || !state.permission.allowed || state.isBlocked) return
        // Set before the request starts, so a second tap cannot send the text twice.
        _uiState.update { it.copy(isSending = true, sendErrorMessage = null) }
        viewModelScope.launch {
            messagingRepository.sendDirectMessage(partnerId, text).collect { result ->
                when (result) {
                    is NetworkResult.Loading, is NetworkResult.Idle -> {}
                    is NetworkResult.Success -> {
                        val sent = result.data
                        _uiState.update {
                            // After a refusal the text stays for another try. A reply with a null
                            // permission keeps the permission already held.
                            it.copy(
                                isSending = false,
                                messageInput = if (sent.success) "" else it.messageInput,
                                permission = sent.permission ?: it.permission,
                                sendErrorMessage = if (sent.success) null else sent.message
                            )
                        }
                        // partnerUser is already set here, so this reload leaves isLoadingInitial
                        // false and the messages stay visible.
                        if (sent.success) loadThread()
                    }
                    is NetworkResult.Error -> _uiState.update {
                        // A transport error leaves messageInput as it was, so the typed text is
                        // not lost.
                        it.copy(
                            isSending = false,
                            sendErrorMessage = result.userMessage,
                            isSessionExpired = result.isUnauthorized
                        )
                    }
                }
            }
        }
    }
}
