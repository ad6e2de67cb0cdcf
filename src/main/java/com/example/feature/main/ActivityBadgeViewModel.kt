package com.example.feature.main

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.NetworkResult
import com.example.data.repository.MessagingRepository
import com.example.data.repository.NotificationRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Unread counts for the shell's badges: notifications and direct messages. A failed load keeps the
 * last counts.
 */
class ActivityBadgeViewModel(application: Application) : AndroidViewModel(application) {

    private val notificationRepository = NotificationRepository.getInstance(application)
    private val messagingRepository = MessagingRepository.getInstance(application)

    private val _notificationUnreadCount = MutableStateFlow(0)
    val notificationUnreadCount: StateFlow<Int> = _notificationUnreadCount.asStateFlow()
    private val _messageUnreadCount = MutableStateFlow(0)
    val messageUnreadCount: StateFlow<Int> = _messageUnreadCount.asStateFlow()

    fun refreshBadges() {
        viewModelScope.launch {
            notificationRepository.getNotifications().collect { result ->
                if (result is NetworkResult.Success) _notificationUnreadCount.value = result.data.unreadCount
            }
        }
        viewModelScope.launch {
            messagingRepository.getInboxConversations().collect { result ->
                if (result is NetworkResult.Success) _messageUnreadCount.value = result.data.sumOf { it.unreadCount }
            }
        }
    }
}
