/*
 * Turns one media JSON object into a PostMedia, or into null when the object is null or has no
 * usable path.
 */
package com.example.data.model

import org.json.JSONObject

data class PostMedia(
    val path: String,
    val type: String = "image"
) {
    companion object {
        fun fromJson(json: JSONObject?): PostMedia? {
            if (json == null) return null
            // Tries path, url, media_url and image in that order, skipping blank values and the
            // literal text "null". If all four fail, returns null. A blank type defaults to image.
            val path = json.optString("path").takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) } ?: 
                       json.optString("url").takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) } ?: 
                       json.optString("media_url").takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) } ?: 
                       json.optString("image").takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) } ?: return null
            val type = json.optString("type").takeIf { it.isNotBlank() } ?: "image"
            return PostMedia(path, type)
        }
    }
}
