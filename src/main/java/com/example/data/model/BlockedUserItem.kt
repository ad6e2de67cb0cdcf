/*
 * Builds blocked-user entries from org.json objects that nest the user under "user" or
 * "blocked_user", or keep its fields at the top level. Each field tries its keys in order, then
 * falls back to a default or null.
 */
package com.example.data.model

import org.json.JSONArray
import org.json.JSONObject

data class BlockedUserItem(
    val id: Long,
    val name: String,
    val username: String,
    val profilePhoto: String? = null,
    val blockedAt: String? = null
) {
    companion object {
        fun fromJson(jsonObj: JSONObject): BlockedUserItem {
            val userObj = jsonObj.optJSONObject("user") ?: jsonObj.optJSONObject("blocked_user") ?: jsonObj
            
            // optLong gives 0 for a missing key, so only positive ids are taken; the last fallback
            // is used as is and may be 0.
            val id = userObj.optLong("id").takeIf { it > 0 } 
                ?: userObj.optLong("user_id").takeIf { it > 0 }
                ?: jsonObj.optLong("blocked_user_id")
            // Blank strings and the literal text "null" count as absent, so
            // {"name":"null","display_name":"Ann"} yields Ann.
            val name = userObj.optString("name").takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
                ?: userObj.optString("display_name").takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
                ?: "CRUSH Student"
            val username = userObj.optString("username").takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) } ?: "user"
            val profilePhoto = userObj.optString("profile_photo").takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
                ?: userObj.optString("avatar").takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
                
            // The block date is read from the outer object, not the nested user.
            val blockedAt = jsonObj.optString("created_at").takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
                ?: jsonObj.optString("blocked_at").takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
            
            return BlockedUserItem(id, name, username, profilePhoto, blockedAt)
        }

        fun fromJsonArray(jsonArray: JSONArray): List<BlockedUserItem> {
            val list = mutableListOf<BlockedUserItem>()
            for (i in 0 until jsonArray.length()) {
                // Elements that are not objects are skipped, so the list can be shorter than the
                // array.
                val itemObj = jsonArray.optJSONObject(i) ?: continue
                list.add(fromJson(itemObj))
            }
            return list
        }
    }
}
