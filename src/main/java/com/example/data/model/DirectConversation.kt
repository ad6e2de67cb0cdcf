/*
 * Turns one conversation-list entry from a JSONObject into a DirectConversation. The partner is
 * read by DirectConversationUser.fromJson, and a nested last message by DirectMessage.fromJson. If
 * there is no nested last message, a flat placeholder message is built instead. The whole entry
 * yields null when no partner with a positive id can be read.
 */
package com.example.data.model

import org.json.JSONObject

/**
 * One item in the Messages / conversation list.
 */
data class DirectConversation(
    val user: DirectConversationUser,
    val lastMessage: DirectMessage? = null,
    val unreadCount: Int = 0,
    val permission: ChatPermission? = null
) {
    companion object {
        fun fromJson(json: JSONObject, currentUserId: Long = 0L): DirectConversation? {
            // The partner is read from "user", else from "partner", else from the entry itself, so
            // a flat entry with its own id still parses.
            val userObj = json.optJSONObject("user")
                ?: json.optJSONObject("partner")
                ?: json
            // A null partner drops the entire conversation, so callers receive null instead of an
            // entry.
            val user = DirectConversationUser.fromJson(userObj) ?: return null

            val lastObj = json.optJSONObject("last_message")
            val last = when {
                lastObj != null -> DirectMessage.fromJson(lastObj, currentUserId)
                // The flat fallback has zero ids, isMine false and isRead true; for example
                // {"last_message_text": null, "message": "hi"} gives empty text.
                json.has("last_message_text") || json.has("message") -> DirectMessage(
                    id = 0L,
                    senderId = 0L,
                    receiverId = 0L,
                    // A JSON null text or time (which optString gives as "null") is no text or time.
                    message = json.optString("last_message_text", json.optString("message", ""))
                        .takeUnless { json.opt("last_message_text") == JSONObject.NULL }.orEmpty(),
                    isMine = false,
                    isRead = true,
                    createdAt = parseCleanString(json.opt("last_message_time")) ?: parseCleanString(json.opt("updated_at"))
                )
                else -> null
            }

            // "unread_count" takes precedence over "unread", which defaults to 0; permission is
            // parsed only when "permission" is a JSON object.
            return DirectConversation(
                user = user,
                lastMessage = last,
                unreadCount = json.optInt(
                    "unread_count",
                    json.optInt("unread", 0)
                ),
                permission = json.optJSONObject("permission")?.let { ChatPermission.fromJson(it) }
            )
        }
    }
}
