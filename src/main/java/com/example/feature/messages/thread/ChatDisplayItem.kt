/*
 * Models each row of a thread list as either a date divider with its text or a message with two
 * display flags.
 */
package com.example.feature.messages.thread

import com.example.data.model.DirectMessage

sealed interface ChatDisplayItem {
    data class DateDivider(val dateText: String) : ChatDisplayItem
    data class Message(
        val message: DirectMessage,
        val isConsecutive: Boolean,
        val showTimestamp: Boolean
    ) : ChatDisplayItem
}
