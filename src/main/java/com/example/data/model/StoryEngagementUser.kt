/*
 * Parses one viewer or liker entry from JSON, returning null when there is no usable id and
 * normalizing the photo and timestamp strings.
 */
package com.example.data.model

import com.example.core.api.MediaUrlResolver
import org.json.JSONObject

data class StoryEngagementUser(
    val id: Long,
    val name: String,
    val username: String,
    val profilePhoto: String?,
    val timestamp: String?
) {
    companion object {
        fun fromJson(json: JSONObject?): StoryEngagementUser? {
            if (json == null) return null
            // The id falls back to user_id, and a 0 from both drops the entry.
            val id = json.optLong("id", json.optLong("user_id", 0))
            if (id == 0L) return null
            val name = json.optString("name", "User")
            val username = json.optString("username", "")
            // Blank values and the literal text "null" both count as no photo.
            val photo = json.optString("profile_photo", "").takeIf { it.isNotBlank() && it != "null" }
            // Takes the first non-blank of viewed_at, liked_at and created_at.
            val timestamp = json.optString("viewed_at", "")
                .ifBlank { json.optString("liked_at", "") }
                .ifBlank { json.optString("created_at", "") }
                .takeIf { it.isNotBlank() && it != "null" }
                
            return StoryEngagementUser(
                id = id,
                name = name,
                username = username,
                profilePhoto = MediaUrlResolver.resolve(photo),
                timestamp = timestamp
            )
        }
    }
}
