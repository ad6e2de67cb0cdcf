package com.example.feature.messages.inbox

import com.example.data.model.InboxConversation

/**
 * The inbox: direct conversations and matches merged by MessagingRepository, unread first.
 */
data class MessagesUiState(
    val conversations: List<InboxConversation> = emptyList(),
    val isLoading: Boolean = false,
    val errorMessage: String? = null
)
