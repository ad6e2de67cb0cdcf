/*
 * Turns a post JSON object into an immutable PostItem, accepting several alternative key names so
 * that differently shaped responses map to one model. fromJson first builds the media and
 * comment-preview lists, then resolves the author, and finally assembles the item, using defaults
 * for any absent field. fromJsonArray applies fromJson to each object element of an array.
 */
package com.example.data.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * The defaults let a post be built from just an id: visibility is "college", comments are enabled,
 * and all counts and flags start at zero or false.
 */
data class PostItem(
    val id: Long,
    val caption: String = "",
    val visibility: String = "college",
    val createdAt: String? = null,
    val author: PostAuthor? = null,
    val media: List<PostMedia> = emptyList(),
    val likedByMe: Boolean = false,
    val savedByMe: Boolean = false,
    val likesCount: Int = 0,
    val commentsCount: Int = 0,
    val commentsEnabled: Boolean = true,
    val commentPreview: List<CommentPreview> = emptyList()
) {
    companion object {
        fun fromJson(json: JSONObject): PostItem {
            val mediaList = mutableListOf<PostMedia>()
            
            // Extract media from the "media" array, or fallback keys images/photos if present
            val mediaArray = json.optJSONArray("media")
                ?: json.optJSONArray("images")
                ?: json.optJSONArray("photos")
            
            // Only the first array found is read, so an empty "media" array still causes "images",
            // "photos" and the single-URL keys below to be ignored.
            if (mediaArray != null) {
                for (i in 0 until mediaArray.length()) {
                    val item = mediaArray.opt(i)
                    when (item) {
                        is JSONObject -> {
                            // An object that PostMedia.fromJson rejects with null is skipped
                            // rather than added.
                            PostMedia.fromJson(item)?.let { mediaList.add(it) }
                        }
                        null -> { /* nothing to do */ }
                        else -> {
                            // A JSON null element arrives here as JSONObject.NULL rather than
                            // Kotlin null, so its text "null" is filtered out below; plain strings
                            // or numbers become image paths.
                            val url = item.toString().trim()
                            if (url.isNotBlank() && !url.equals("null", ignoreCase = true)) {
                                mediaList.add(PostMedia(path = url, type = "image"))
                            }
                        }
                    }
                }
            } else {
                // Fallback if no array is present: look for common single-image properties
                val singleImageUrl = json.optString("image_url").takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
                    ?: json.optString("media_url").takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
                    ?: json.optString("photo_url").takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
                    ?: json.optString("image").takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
                    ?: json.optString("photo").takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
                    ?: json.optString("media_path").takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
                
                // The single-URL keys are tried in order and the first usable one wins, e.g.
                // {"image_url":"", "photo_url":"a.jpg"} yields one image at a.jpg.
                if (singleImageUrl != null) {
                    mediaList.add(PostMedia(path = singleImageUrl, type = "image"))
                }
            }

            val commentsList = mutableListOf<CommentPreview>()
            val commentsArray = json.optJSONArray("comment_preview")
            if (commentsArray != null) {
                for (i in 0 until commentsArray.length()) {
                    // Entries that are not objects, or that parse to null, are dropped, and the
                    // remaining previews keep their array order.
                    CommentPreview.fromJson(commentsArray.optJSONObject(i))?.let { commentsList.add(it) }
                }
            }

            // The author object can come from "author", "user", or be nested directly in the post row
            val authorJson = json.optJSONObject("author") ?: json.optJSONObject("user")
            val author = if (authorJson != null) {
                PostAuthor.fromJson(authorJson)
            } else {
                PostAuthor.fromJson(json) // If author and user details are directly in post row
            }

            // The id is used when positive and otherwise falls back to post_id, so {"post_id":42}
            // gives 42 and having neither key gives 0. The like and save flags are true if either
            // the boolean key or the integer key equal to 1 says so, e.g. {"is_liked":1}. A blank
            // or "null" created_at becomes null.
            return PostItem(
                id = json.optLong("id").takeIf { it > 0 } ?: json.optLong("post_id", 0L),
                caption = json.optString("caption", ""),
                visibility = json.optString("visibility", "college"),
                createdAt = json.optString("created_at").takeIf { it.isNotBlank() && !it.equals("null", true) },
                author = author,
                media = mediaList,
                likedByMe = json.optBoolean("liked_by_me", false) || json.optInt("is_liked", 0) == 1,
                savedByMe = json.optBoolean("saved_by_me", false) || json.optInt("is_saved", 0) == 1,
                likesCount = json.optInt("likes_count", 0),
                commentsCount = json.optInt("comments_count", 0),
                commentsEnabled = json.optBoolean("comments_enabled", true),
                commentPreview = commentsList
            )
        }

        /**
         * Elements that are not objects are skipped, order is preserved, and an empty array
         * returns an empty list.
         */
        fun fromJsonArray(jsonArray: JSONArray): List<PostItem> {
            val list = mutableListOf<PostItem>()
            for (i in 0 until jsonArray.length()) {
                jsonArray.optJSONObject(i)?.let {
                    list.add(fromJson(it))
                }
            }
            return list
        }
    }
}
