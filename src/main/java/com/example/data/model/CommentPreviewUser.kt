/*
 * Parses a preview author whose fields may each be null. A missing or nonpositive id and a blank
 * username become null, not defaults.
 */
package com.example.data.model

import org.json.JSONObject

data class CommentPreviewUser(
    val id: Long? = null,
    val username: String? = null
) {
    companion object {
        fun fromJson(json: JSONObject?): CommentPreviewUser? {
            if (json == null) return null
            val id = json.optLong("id").takeIf { it > 0L } ?: json.optLong("user_id").takeIf { it > 0L }
            val username = json.optString("username").takeIf { it.isNotBlank() }
            return CommentPreviewUser(id = id, username = username)
        }
    }
}
