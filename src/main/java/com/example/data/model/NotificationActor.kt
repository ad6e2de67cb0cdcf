/*
 * Builds the actor of a notification from a JSON object, trying alternative key names for each
 * field and returning null when no object or no positive id is given.
 */
package com.example.data.model

import org.json.JSONObject

data class NotificationActor(
    val id: Long,
    val name: String,
    val username: String,
    val profilePhoto: String? = null,
    val isVerified: Boolean = false
) {
    companion object {
        fun fromJson(json: JSONObject?): NotificationActor? {
            if (json == null) return null
            // The id comes from "id", then "user_id", then "actor_id", and a missing or
            // non-positive id rejects the whole actor.
            val id = json.optLong("id", json.optLong("user_id", json.optLong("actor_id", 0L)))
            if (id <= 0) return null
            val name = json.optString("name", json.optString("full_name", "Student"))
            val username = json.optString("username", "student_$id")
            val photoPath = parseCleanString(json.opt("profile_photo")) ?: parseCleanString(json.opt("avatar"))
            val profilePhoto = if (photoPath.isNullOrBlank()) null else photoPath
            
            // An integer flag such as {"is_college_verified":1} is not read as a boolean, so the
            // fallback applies and gives true, as does 1 or true under "is_verified".
            val isVerified = json.optBoolean("is_college_verified", 
                             json.optInt("is_college_verified", 0) == 1 || 
                             json.optInt("is_verified", 0) == 1 || 
                             json.optBoolean("is_verified", false))
                             
            return NotificationActor(
                id = id,
                name = name,
                username = username,
                profilePhoto = profilePhoto,
                isVerified = isVerified
            )
        }
    }
}
