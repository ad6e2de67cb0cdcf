/*
 * Builds a comment from JSON whose key names vary, trying alternate keys for id, text and author
 * and filling defaults.
 */
package com.example.data.model

import org.json.JSONObject

data class PostCommentItem(
    val id: Long,
    val text: String,
    val isMine: Boolean = false,
    val canDelete: Boolean = false,
    val createdAt: String? = null,
    val user: CommentItemUser? = null
) {
    companion object {
        fun fromJson(json: JSONObject): PostCommentItem {
            val userObj = json.optJSONObject("user") ?: json.optJSONObject("author")
            // If CommentItemUser.fromJson returns null, the author comes from flat fields, named
            // Student and student when these are absent.
            val parsedUser = CommentItemUser.fromJson(userObj) ?: CommentItemUser(
                id = json.optLong("user_id", 0L),
                name = json.optString("author_name", "Student"),
                username = json.optString("username", "student"),
                profilePhoto = json.optString("profile_photo").takeIf { it.isNotBlank() && !it.equals("null", true) }
            )
            val isMine = json.optBoolean("mine", false) || json.optBoolean("is_mine", false)
            // can_delete defaults to the ownership flag, so your own comment is deletable unless
            // the server says otherwise.
            val canDelete = json.optBoolean("can_delete", isMine)
            return PostCommentItem(
                id = json.optLong("id").takeIf { it > 0 } ?: json.optLong("comment_id", 0L),
                text = json.optString("text").takeIf { it.isNotBlank() } ?: json.optString("comment", ""),
                isMine = isMine,
                canDelete = canDelete,
                createdAt = json.optString("created_at").takeIf { it.isNotBlank() && !it.equals("null", true) },
                user = parsedUser
            )
        }
    }
}
