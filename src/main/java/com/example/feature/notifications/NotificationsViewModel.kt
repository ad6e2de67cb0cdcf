/*
 * Keeps the notifications screen's state in one StateFlow and fills it from repository flows.
 * Loading and refreshing both collect the same notification flow and copy its list, unread count
 * or error message into the state. They differ only in which progress flag they raise. Marking one
 * or all notifications read changes the state at once, before the request runs, and rolls the
 * change back if the repository reports an error. Every change goes through update on the private
 * flow, while the screen only observes the read-only view.
 */
package com.example.feature.notifications

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.CrushNotification
import com.example.data.model.NetworkResult
import com.example.data.repository.NotificationRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class NotificationsViewModel(application: Application) : AndroidViewModel(application) {

    private val notificationRepository = NotificationRepository.getInstance(application)

    private val _uiState = MutableStateFlow(NotificationsUiState())
    val uiState: StateFlow<NotificationsUiState> = _uiState.asStateFlow()

    init {
        // The first load starts as soon as the ViewModel is created, so the first state the screen
        // collects after that already shows loading.
        loadNotifications()
    }

    fun loadNotifications() {
        viewModelScope.launch {
            // isLoading is raised only before the first load has finished. On the first call
            // isInitialLoadDone is false, so isLoading becomes true. On later calls it stays
            // false, so a reload keeps showing the current list.
            _uiState.update { it.copy(isLoading = !it.isInitialLoadDone, errorMessage = null) }
            // Loading and Idle emissions leave the state as it is. Only Success and Error change
            // it.
            notificationRepository.getNotifications().collect { result ->
                when (result) {
                    is NetworkResult.Loading -> { }
                    is NetworkResult.Success -> {
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                isRefreshing = false,
                                notifications = result.data.notifications,
                                unreadCount = result.data.unreadCount,
                                isInitialLoadDone = true,
                                errorMessage = null
                            )
                        }
                    }
                    is NetworkResult.Error -> {
                        // On error the existing list and count are kept. isInitialLoadDone is
                        // still set, so later loads no longer raise the full loading flag.
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                isRefreshing = false,
                                isInitialLoadDone = true,
                                errorMessage = result.userMessage
                            )
                        }
                    }
                    is NetworkResult.Idle -> { }
                }
            }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // Refresh raises only isRefreshing and never touches isLoading, so a pull-to-refresh
            // indicator can run apart from the initial loading view.
            _uiState.update { it.copy(isRefreshing = true, errorMessage = null) }
            notificationRepository.getNotifications().collect { result ->
                when (result) {
                    is NetworkResult.Loading -> { }
                    is NetworkResult.Success -> {
                        _uiState.update {
                            it.copy(
                                isRefreshing = false,
                                notifications = result.data.notifications,
                                unreadCount = result.data.unreadCount,
                                isInitialLoadDone = true,
                                errorMessage = null
                            )
                        }
                    }
                    is NetworkResult.Error -> {
                        _uiState.update {
                            it.copy(
                                isRefreshing = false,
                                isInitialLoadDone = true,
                                errorMessage = result.userMessage
                            )
                        }
                    }
                    is NetworkResult.Idle -> { }
                }
            }
        }
    }

    fun markAsRead(notification: CrushNotification) {
        // Returning early for an already-read item keeps the unread count from being lowered
        // twice.
        if (notification.isRead) return

        // Optimistic update
        val updatedList = _uiState.value.notifications.map { n ->
            if (n.id == notification.id) n.copy(isRead = true) else n
        }
        // The count is clamped so it never goes below zero. For example, 0 - 1 gives -1, which
        // becomes 0.
        val updatedUnreadCount = (_uiState.value.unreadCount - 1).coerceAtLeast(0)

        _uiState.update { 
            it.copy(
                notifications = updatedList,
                unreadCount = updatedUnreadCount
            ) 
        }

        viewModelScope.launch {
            // Only an Error changes anything. On success the optimistic state stays as it is.
            notificationRepository.markNotificationRead(notification.id).collect { result ->
                if (result is NetworkResult.Error) {
                    // Revert the optimistic update
                    val revertedList = _uiState.value.notifications.map { n ->
                        if (n.id == notification.id) n.copy(isRead = false) else n
                    }
                    // The revert reads the current state rather than a snapshot, so other changes
                    // made meanwhile are kept. Only this id is flipped back, and one is added to
                    // the count.
                    _uiState.update { 
                        it.copy(
                            notifications = revertedList,
                            unreadCount = it.unreadCount + 1
                        ) 
                    }
                }
            }
        }
    }

    fun markAllAsRead() {
        val currentList = _uiState.value.notifications
        // all returns true for an empty list, so an empty screen also returns here without sending
        // a request.
        if (currentList.all { it.isRead }) return

        // Optimistic update
        val allReadList = currentList.map { it.copy(isRead = true) }
        // The list and count are captured before the optimistic update so the error branch can
        // restore them exactly.
        val previousUnreadCount = _uiState.value.unreadCount

        _uiState.update {
            it.copy(
                notifications = allReadList,
                unreadCount = 0,
                isMarkingAllRead = true
            )
        }

        viewModelScope.launch {
            notificationRepository.markAllNotificationsRead().collect { result ->
                if (result is NetworkResult.Success) {
                    _uiState.update { 
                        it.copy(
                            isMarkingAllRead = false
                        ) 
                    }
                } else if (result is NetworkResult.Error) {
                    // Revert state and notify
                    _uiState.update { 
                        // This restores the snapshot from before the request, replacing whatever
                        // list the state holds when the error arrives.
                        it.copy(
                            notifications = currentList,
                            unreadCount = previousUnreadCount,
                            isMarkingAllRead = false,
                            errorMessage = result.userMessage
                        ) 
                    }
                }
            }
        }
    }

    /**
     * Lets the screen dismiss an error it has shown. Starting a load or refresh also clears the
     * message.
     */
    fun clearErrorMessage() {
        _uiState.update { it.copy(errorMessage = null) }
    }
}
