/*
 * Turns one loosely shaped story JSON object into an immutable StoryItem, accepting several
 * alternative key names for the id, media, text, counts and flags. fromJson is the only public
 * entry point. It drops objects without a nonzero id, then asks extractMediaUrl for a raw media
 * string; that method tries flat keys, then a scalar "media", then nested objects and arrays, and
 * cleanMediaCandidate filters every candidate. fromJson then settles the type from the declared
 * type, the media file extension or the text, and passes the media string through
 * MediaUrlResolver. Finally it logs a trace and builds the item.
 */
package com.example.data.model

import android.util.Log
import com.example.core.api.MediaUrlResolver
import org.json.JSONArray
import org.json.JSONObject

data class StoryItem(
    val id: Long,
    val userId: Long,
    val type: String,
    val mediaUrl: String?,
    val textContent: String?,
    val backgroundStyle: String?,
    val visibility: String,
    val createdAt: String?,
    val expiresAt: String?,
    val viewsCount: Int,
    val likesCount: Int,
    val likedByMe: Boolean,
    val viewedByMe: Boolean,
    val author: StoryAuthor?
) {
    /**
     * Case-insensitive and accepts "photo" as well as "image", so items built directly with either
     * spelling count as images.
     */
    val isImage: Boolean get() = type.equals("image", ignoreCase = true) || type.equals("photo", ignoreCase = true)
    val isVideo: Boolean get() = type.equals("video", ignoreCase = true)
    val isText: Boolean get() = type.equals("text", ignoreCase = true)

    companion object {
        // Returns a usable media string or null. It rejects nulls, JSON containers, blank text,
        // the literal "null" and text that looks like serialized JSON. It strips one pair of
        // surrounding double quotes, so "\"a.jpg\"" becomes "a.jpg".
        private fun cleanMediaCandidate(value: Any?): String? {
            if (value == null || value == JSONObject.NULL) return null
            if (value is JSONObject || value is JSONArray) return null
            // Numbers and booleans become their string form, so a numeric value such as 42 is kept
            // as "42".
            var str = value.toString().trim()
            // The length check stops a lone quote character, which both starts and ends with a
            // quote, from reaching substring(1, 0) and throwing.
            if (str.startsWith("\"") && str.endsWith("\"") && str.length >= 2) {
                str = str.substring(1, str.length - 1).trim()
            }
            if (str.isBlank() || str.equals("null", true) || str.startsWith("{") || str.startsWith("[")) {
                return null
            }
            return str
        }

        private fun extractFromMediaObject(obj: JSONObject?): String? {
            if (obj == null) return null
            // The first key holding a cleanable value wins, so "media_path" takes precedence over
            // "url" when both are present.
            val keys = listOf(
                "media_path", "path", "url", "media_url", 
                "file_url", "file_path", "image_url", 
                "video_url", "src", "file", "image", 
                "video", "name"
            )
            for (k in keys) {
                val valObj = obj.opt(k)
                val clean = cleanMediaCandidate(valObj)
                if (clean != null) {
                    return clean
                }
            }
            return null
        }

        // The stages run in a fixed order and stop at the first hit, so a flat root field always
        // beats anything nested under "media" or inside an array.
        private fun extractMediaUrl(json: JSONObject): String? {
            // 1. Flat direct media fields on story root
            val directKeys = listOf(
                "media_path", "media_url", "image_url", "video_url", 
                "file_url", "file_path", "story_media", "path", "url", 
                "image", "video", "file", "src"
            )
            for (k in directKeys) {
                val clean = cleanMediaCandidate(json.opt(k))
                if (clean != null) return clean
            }
            
            // 2. "media" key on root level (can be JSONObject or string)
            val mediaLevel = json.opt("media")
            // cleanMediaCandidate rejects a JSONObject, so this returns only when "media" is a
            // plain string or number; an object falls through to the nested stage.
            val cleanRootMedia = cleanMediaCandidate(mediaLevel)
            if (cleanRootMedia != null) return cleanRootMedia
            
            // 3. Nested objects under "media" or other keys
            val nestedKeys = listOf("media", "file", "image", "video", "attachment", "story_media")
            for (mk in nestedKeys) {
                val nestedObj = json.optJSONObject(mk)
                val extractedFromNested = extractFromMediaObject(nestedObj)
                if (extractedFromNested != null) return extractedFromNested
            }
            
            // 4. Arrays (e.g. media: [], files: [], images: [], attachments: [])
            val arrayKeys = listOf("media", "files", "images", "attachments", "items")
            for (ak in arrayKeys) {
                val arr = json.optJSONArray(ak)
                // Elements are scanned in order, and the first one yielding a string wins. An
                // element may be a plain string or an object searched with the same key list as
                // nested media.
                if (arr != null && arr.length() > 0) {
                    for (i in 0 until arr.length()) {
                        val valObj = arr.opt(i)
                        // First try clean candidate (since it might be a string array)
                        val cleanItem = cleanMediaCandidate(valObj)
                        if (cleanItem != null) return cleanItem
                        // Then try nested object
                        if (valObj is JSONObject) {
                            val itemUrl = extractFromMediaObject(valObj)
                            if (itemUrl != null) return itemUrl
                        }
                    }
                }
            }
            return null
        }

        fun fromJson(json: JSONObject?): StoryItem? {
            if (json == null) return null
            // "story_id" is used only when "id" is missing or not numeric; an explicit id of 0
            // still yields 0, and the object is dropped.
            val id = json.optLong("id", json.optLong("story_id", 0L))
            if (id == 0L) return null

            val userId = json.optLong("user_id", json.optLong("author_id", 0L))
            val rawType = json.optString("type", "").lowercase().trim()
            val rawMediaUrl = extractMediaUrl(json)
            
            // optString gives "" for a missing key, so each ifBlank moves on to the next alias. A
            // value reading "null" is not blank, so it ends the chain and is then discarded below
            // without the later keys being tried.
            val rawText = json.optString("text_content").ifBlank { json.optString("text") }.ifBlank { json.optString("content") }
                .ifBlank { json.optString("caption") }.ifBlank { json.optString("description") }
            val textContent = rawText.takeIf { it.isNotBlank() && it != "null" }

            val bgStyle = json.optString("background_style").ifBlank { json.optString("bg_style") }.ifBlank { json.optString("style") }
            // With no usable style under any alias, the item gets "gradient_purple".
            val backgroundStyle = bgStyle.takeIf { it.isNotBlank() && it != "null" }
                ?: "gradient_purple"

            // Known names are normalised, and any other nonblank type is kept lowercased as given.
            // With no type, media ending in .mp4, .mov or .webm means video and other media means
            // image; e.g. "clip.MOV" gives "video". Without media, text content gives "text", and
            // an empty story defaults to "image".
            var resolvedType = "text"
            if (rawType == "video") {
                resolvedType = "video"
            } else if (rawType == "image" || rawType == "photo") {
                resolvedType = "image"
            } else if (rawType == "text") {
                resolvedType = "text"
            } else if (rawType.isNotBlank()) {
                resolvedType = rawType
            } else if (!rawMediaUrl.isNullOrBlank()) {
                if (rawMediaUrl.endsWith(".mp4", ignoreCase = true) ||
                    rawMediaUrl.endsWith(".mov", ignoreCase = true) ||
                    rawMediaUrl.endsWith(".webm", ignoreCase = true)
                ) {
                    resolvedType = "video"
                } else {
                    resolvedType = "image"
                }
            } else if (!textContent.isNullOrBlank()) {
                resolvedType = "text"
            } else {
                resolvedType = "image" // fallback
            }

            // Resolution runs after type detection, so the extension check above sees the raw
            // string, not the resolved URL.
            val resolvedMedia = MediaUrlResolver.resolve(rawMediaUrl)

            val visibility = json.optString("visibility", "college")
            val createdAt = json.optString("created_at").takeIf { it.isNotBlank() && it != "null" }
            val expiresAt = json.optString("expires_at").takeIf { it.isNotBlank() && it != "null" }
            val viewsCount = json.optInt("views_count", json.optInt("views", 0))
            val likesCount = json.optInt("likes_count", json.optInt("likes", 0))
            // Boolean values under "liked_by_me" or "is_liked" are read first; otherwise a numeric
            // 1 under either key counts as liked, e.g. {"is_liked":1} gives true.
            val likedByMe = json.optBoolean("liked_by_me", json.optBoolean("is_liked", json.optInt("liked_by_me", json.optInt("is_liked", 0)) == 1))
            val viewedByMe = json.optBoolean("viewed_by_me", json.optBoolean("is_viewed", json.optInt("viewed_by_me", json.optInt("is_viewed", 0)) == 1))

            // The author object may arrive under "author" or "user"; when both are absent,
            // StoryAuthor.fromJson receives null.
            val authorJson = json.optJSONObject("author") ?: json.optJSONObject("user")
            val author = StoryAuthor.fromJson(authorJson)

            // Any exception thrown while building or writing the trace is swallowed, so logging
            // can never stop the item from being returned.
            try {
                Log.d(
                    "CRUSH_STORY_TRACE",
                    ("\n=== STORY JSON PARSED ===" +
                        "\nSTORY ID = $id" +
                        "\nUSER ID = $userId" +
                        "\nRAW TYPE = $rawType" +
                        "\nRESOLVED TYPE = $resolvedType" +
                        "\nRAW MEDIA = $rawMediaUrl" +
                        "\nRESOLVED MEDIA URL = $resolvedMedia" +
                        "\nTEXT CONTENT = $textContent" +
                        "\nCREATED AT = $createdAt" +
                        "\nEXPIRES AT = $expiresAt" +
                        "\nRAW JSON = $json" +
                        "\n=========================\n").trimIndent()
                )
            } catch (e: Throwable) {
            }

            // When no user id was found under either key, the author's id is used, and 0 is used
            // when there is no author either.
            return StoryItem(
                id = id,
                userId = if (userId != 0L) userId else (author?.id ?: 0L),
                type = resolvedType,
                mediaUrl = resolvedMedia,
                textContent = textContent,
                backgroundStyle = backgroundStyle,
                visibility = visibility,
                createdAt = createdAt,
                expiresAt = expiresAt,
                viewsCount = viewsCount,
                likesCount = likesCount,
                likedByMe = likedByMe,
                viewedByMe = viewedByMe,
                author = author
            )
        }
    }
}
