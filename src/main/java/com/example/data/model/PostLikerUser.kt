/*
 * Builds a PostLikerUser from a JSON object, filling each field from one of several possible keys
 * with fixed fallbacks, so a user entry always gets a name and a username even when the data is
 * sparse.
 */
package com.example.data.model

import org.json.JSONObject

data class PostLikerUser(
    val id: Long,
    val name: String,
    val username: String,
    val profilePhoto: String? = null,
    val isMine: Boolean = false,
    val isFollowing: Boolean = false
) {
    companion object {
        fun fromJson(json: JSONObject): PostLikerUser {
            // The id falls back from a positive "id" to "user_id" and then to 0. A missing name
            // uses the raw username, or "Student" when that key is absent. The photo is the first
            // non-blank, non-"null" value among three keys and is otherwise null. Each boolean is
            // true if either of its two keys is true.
            return PostLikerUser(
                id = json.optLong("id").takeIf { it > 0 } ?: json.optLong("user_id", 0L),
                name = json.optString("name").takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
                    ?: json.optString("username", "Student"),
                username = json.optString("username").takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
                    ?: "student",
                profilePhoto = json.optString("profile_photo").takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
                    ?: json.optString("avatar").takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
                    ?: json.optString("photo").takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) },
                isMine = json.optBoolean("mine", false) || json.optBoolean("is_mine", false),
                isFollowing = json.optBoolean("is_following", false) || json.optBoolean("following", false)
            )
        }
    }
}
