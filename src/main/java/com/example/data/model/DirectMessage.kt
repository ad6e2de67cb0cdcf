/*
 * Builds a DirectMessage from a JSON object, accepting alternate keys for id, text and time. The
 * "mine" and "is_read" flags are coerced from booleans, numbers or strings. Ownership comes from
 * "mine" when present, else from comparing the sender with currentUserId.
 */
package com.example.data.model

import org.json.JSONObject

data class DirectMessage(
    val id: Long,
    val senderId: Long,
    val receiverId: Long,
    val message: String,
    val isMine: Boolean,
    val isRead: Boolean,
    val createdAt: String? = null
) {
    companion object {
        fun fromJson(json: JSONObject, currentUserId: Long = 0L): DirectMessage {
            // "id" is used first, then "message_id"; if neither is present, the id is 0.
            val id = json.optLong("id", json.optLong("message_id", 0L))
            val senderId = json.optLong("sender_id", 0L)
            val receiverId = json.optLong("receiver_id", 0L)
            val text = json.optString("message", json.optString("text", ""))
            val mine = when {
                // True for boolean true, a number whose int value is 1, or the string "true" (any
                // case) or "1"; anything else, JSON null included, is false.
                json.has("mine") -> when (val v = json.opt("mine")) {
                    is Boolean -> v
                    is Number -> v.toInt() == 1
                    is String -> v.equals("true", true) || v == "1"
                    else -> false
                }
                // The comparison is made only when both ids are positive, so with the default
                // currentUserId of 0 every message without a "mine" key is not mine.
                currentUserId > 0L && senderId > 0L -> senderId == currentUserId
                else -> false
            }
            // The same coercion applies here, and a missing "is_read" key means unread.
            val readFlag = if (json.has("is_read")) {
                when (val v = json.opt("is_read")) {
                    is Boolean -> v
                    is Number -> v.toInt() == 1
                    is String -> v.equals("true", true) || v == "1"
                    else -> false
                }
            } else false
            return DirectMessage(
                id = id,
                senderId = senderId,
                receiverId = receiverId,
                message = text,
                isMine = mine,
                isRead = readFlag,
                createdAt = json.optString("created_at", "").ifBlank { null }
                    ?: json.optString("timestamp", "").ifBlank { null }
            )
        }
    }
}
