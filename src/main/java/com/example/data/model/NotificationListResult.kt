/*
 * Pairs a list of crush notifications with the unread count.
 */
package com.example.data.model

data class NotificationListResult(
    val notifications: List<CrushNotification>,
    val unreadCount: Int
)
