package com.example.feature.notifications

import com.example.data.model.CrushNotification

/**
 * unreadCount is the server's figure, adjusted locally by mark-read; it is not counted from the
 * list.
 */
data class NotificationsUiState(
    val notifications: List<CrushNotification> = emptyList(),
    val unreadCount: Int = 0,
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val isInitialLoadDone: Boolean = false,
    val isMarkingAllRead: Boolean = false,
    val errorMessage: String? = null
)
