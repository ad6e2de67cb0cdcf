/*
 * Request body that marks a notification read, where id defaults to notification_id.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class NotificationReadRequest(
    val notification_id: Long,
    val id: Long = notification_id
)
