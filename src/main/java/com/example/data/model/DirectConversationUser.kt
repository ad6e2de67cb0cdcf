/*
 * Maps a user object whose key names vary to DirectConversationUser, trying alternate keys and
 * defaults for each field, and returns null for a missing object or a non-positive id.
 */
package com.example.data.model

import org.json.JSONObject

data class DirectConversationUser(
    val id: Long,
    val name: String,
    val username: String,
    val profilePhoto: String? = null,
    val isCollegeVerified: Boolean = false,
    val collegeShortName: String? = null
) {
    companion object {
        fun fromJson(json: JSONObject?): DirectConversationUser? {
            if (json == null) return null
            // "id" is used first and "user_id" only when "id" is absent or not numeric; for
            // example {"user_id": 7} gives 7.
            val id = json.optLong("id", json.optLong("user_id", 0L))
            if (id <= 0L) return null
            return DirectConversationUser(
                id = id,
                name = json.optString("name", json.optString("full_name", "Student")),
                username = json.optString("username", "student_$id"),
                profilePhoto = parseCleanString(json.opt("profile_photo")) ?: parseCleanString(json.opt("avatar")),
                isCollegeVerified = json.optBoolean(
                    "is_college_verified",
                    json.optInt("is_college_verified", 0) == 1
                        || json.optInt("is_verified", 0) == 1
                        || json.optBoolean("is_verified", false)
                ),
                collegeShortName = json.optJSONObject("college")?.optString("short_name", "")?.ifBlank { null }
            )
        }
    }
}
