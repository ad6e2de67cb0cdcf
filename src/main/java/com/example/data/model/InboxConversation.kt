/*
 * Holds one inbox entry: the other user, latest message preview, unread count, chat permission and
 * match details.
 */
package com.example.data.model

data class InboxConversation(
    val user: DirectConversationUser,
    val lastMessageText: String? = null,
    val lastMessageTime: String? = null,
    val unreadCount: Int = 0,
    val permission: ChatPermission? = null,
    val isMatched: Boolean = false,
    val matchId: Long? = null,
    val matchedAt: String? = null
)
