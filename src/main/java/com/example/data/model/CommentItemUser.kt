/*
 * Builds a comment author from a JSON object. It fills every gap with a fallback, so only a null
 * object yields null. Text fields treat blank values and the literal text "null" as absent.
 */
package com.example.data.model

import org.json.JSONObject

data class CommentItemUser(
    val id: Long,
    val name: String,
    val username: String,
    val profilePhoto: String? = null
) {
    companion object {
        fun fromJson(json: JSONObject?): CommentItemUser? {
            if (json == null) return null
            // A missing or nonpositive "id" falls back to "user_id", and the id is 0 if both are
            // missing.
            val uid =
                json.optLong("id").takeIf { it > 0L } ?: json.optLong("user_id", 0L)
            // For example, {"name":"null","username":"u1"} gives "u1", and if both are absent the
            // name is "Student".
            val name = json.optString("name").takeIf { it.isNotBlank() && !it.equals("null", true) }
                ?: json.optString("username").takeIf { it.isNotBlank() && !it.equals("null", true) }
                ?: "Student"
            val username =
                json.optString("username").takeIf { it.isNotBlank() && !it.equals("null", true) }
                    ?: "student"
            // Stays null when "profile_photo", "avatar" and "photo" are all blank or "null".
            val photo =
                json.optString("profile_photo").takeIf { it.isNotBlank() && !it.equals("null", true) }
                    ?: (json.optString("avatar")
                        .takeIf { it.isNotBlank() && !it.equals("null", true) }
                        ?: json.optString("photo")
                            .takeIf { it.isNotBlank() && !it.equals("null", true) })
            return CommentItemUser(id = uid, name = name, username = username, profilePhoto = photo)
        }
    }
}
