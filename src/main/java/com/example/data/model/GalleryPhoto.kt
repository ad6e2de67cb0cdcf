/*
 * Builds a photo from JSON where the id and path may each sit under several keys, returning null
 * if either is missing.
 */
package com.example.data.model

import org.json.JSONObject

data class GalleryPhoto(
    val id: Long,
    val path: String
) {
    companion object {
        fun fromJson(json: JSONObject): GalleryPhoto? {
            // optLong yields 0 for absent keys, so only positive ids count; if all three keys
            // fail, the result is null.
            val id = json.optLong("id").takeIf { it > 0 }
                ?: json.optLong("photo_id").takeIf { it > 0 }
                ?: json.optLong("image_id").takeIf { it > 0 }
                ?: return null

            // Blank values and the literal text "null" in any case count as missing.
            val path = json.optString("path").takeIf { it.isNotBlank() && !it.equals("null", true) }
                ?: json.optString("url").takeIf { it.isNotBlank() && !it.equals("null", true) }
                ?: json.optString("photo").takeIf { it.isNotBlank() && !it.equals("null", true) }
                ?: json.optString("image").takeIf { it.isNotBlank() && !it.equals("null", true) }
                ?: return null

            return GalleryPhoto(id, path)
        }
    }
}
