/*
 * Outcome of sending a message, with optional messageId and permission.
 */
package com.example.data.model

data class SendMessageResult(
    val success: Boolean,
    val message: String,
    val messageId: Long? = null,
    val permission: ChatPermission? = null
)
