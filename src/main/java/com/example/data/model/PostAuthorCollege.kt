/*
 * Reads a college from JSON given as an object or a bare string, treating blank text and the word
 * null as absent.
 */
package com.example.data.model

import org.json.JSONObject

data class PostAuthorCollege(
    val shortName: String? = null
) {
    companion object {
        fun fromJson(json: Any?): PostAuthorCollege? {
            if (json == null) return null
            return if (json is JSONObject) {
                // Tries short_name, then code, then name; an object with none of them still yields
                // a college whose shortName is null.
                PostAuthorCollege(shortName = json.optString("short_name").takeIf { it.isNotBlank() && !it.equals("null", true) }
                    ?: json.optString("code").takeIf { it.isNotBlank() && !it.equals("null", true) }
                    ?: json.optString("name").takeIf { it.isNotBlank() && !it.equals("null", true) })
            } else if (json is String) {
                if (json.isBlank() || json.equals("null", true)) null else PostAuthorCollege(shortName = json)
            } else null
        }
    }
}
