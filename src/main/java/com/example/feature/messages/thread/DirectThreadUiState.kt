/*
 * Holds everything a direct-message thread screen shows as one immutable value; the defaults
 * describe the state before loading finishes, with no partner, no messages, empty input and
 * isLoadingInitial true.
 */
package com.example.feature.messages.thread

import com.example.data.model.ChatPermission
import com.example.data.model.DirectConversationUser
import com.example.data.model.DirectMessage

data class DirectThreadUiState(
    val partnerUser: DirectConversationUser? = null,
    val messages: List<DirectMessage> = emptyList(),
    val permission: ChatPermission = ChatPermission.defaultStarter(),
    val isLoadingInitial: Boolean = true,
    val isSending: Boolean = false,
    val isBlocked: Boolean = false,
    val messageInput: String = "",
    val errorMessage: String? = null,
    val sendErrorMessage: String? = null,
    val isSessionExpired: Boolean = false
)
