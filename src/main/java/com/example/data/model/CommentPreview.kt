/*
 * Parses a comment preview. The id comes from "id" or "comment_id" and is 0 if neither is
 * positive, and the author is read through CommentPreviewUser.fromJson.
 */
package com.example.data.model

import org.json.JSONObject

data class CommentPreview(
    val id: Long = 0L,
    val text: String,
    val user: CommentPreviewUser? = null
) {
    companion object {
        fun fromJson(json: JSONObject?): CommentPreview? {
            if (json == null) return null
            val id = json.optLong("id").takeIf { it > 0L } ?: json.optLong("comment_id", 0L)
            // Missing text becomes an empty string.
            val text = json.optString("text")
            val user = CommentPreviewUser.fromJson(json.optJSONObject("user"))
            return CommentPreview(id, text, user)
        }
    }
}
