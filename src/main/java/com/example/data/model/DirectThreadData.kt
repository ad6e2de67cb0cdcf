/*
 * Groups a conversation's user, its messages and its chat permission.
 */
package com.example.data.model

data class DirectThreadData(
    val user: DirectConversationUser,
    val messages: List<DirectMessage>,
    val permission: ChatPermission
)
