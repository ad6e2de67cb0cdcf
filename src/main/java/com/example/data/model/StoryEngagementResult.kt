/*
 * Builds a story's engagement summary from a JSON response, reading each field from a nested
 * "data" object first, then the top level, under several alternate key names. Entries in the
 * viewer and liker arrays go through StoryEngagementUser.fromJson, which drops unusable ones, and
 * a zero count falls back to the size of the matching list.
 */
package com.example.data.model

import org.json.JSONObject

data class StoryEngagementResult(
    val storyId: Long,
    val isOwner: Boolean = false,
    val likedByMe: Boolean = false,
    val viewsCount: Int,
    val likesCount: Int,
    val viewers: List<StoryEngagementUser>,
    val likers: List<StoryEngagementUser>
) {
    companion object {
        fun fromJson(json: JSONObject?, storyId: Long): StoryEngagementResult {
            // A null response still yields a result for the given storyId, with zero counts and
            // empty lists.
            if (json == null) return StoryEngagementResult(storyId, false, false, 0, 0, emptyList(), emptyList())
            val data = json.optJSONObject("data") ?: json
            val isOwner = data.optBoolean("is_owner", json.optBoolean("is_owner", false))
            // Each optBoolean default is the next lookup, so liked_by_me then is_liked are tried
            // in data, then in the outer object.
            val likedByMe = data.optBoolean("liked_by_me", data.optBoolean("is_liked", json.optBoolean("liked_by_me", json.optBoolean("is_liked", false)))) 
            val viewsCount = data.optInt("views_count", data.optInt("views", json.optInt("views_count", json.optInt("views", 0))))
            val likesCount = data.optInt("likes_count", data.optInt("likes", json.optInt("likes_count", json.optInt("likes", 0))))

            val viewers = mutableListOf<StoryEngagementUser>()
            val viewersArray = data.optJSONArray("viewers") ?: data.optJSONArray("views") ?: json.optJSONArray("viewers") ?: json.optJSONArray("views")
            if (viewersArray != null) {
                for (i in 0 until viewersArray.length()) {
                    StoryEngagementUser.fromJson(viewersArray.optJSONObject(i))?.let { viewers.add(it) }
                }
            }

            val likers = mutableListOf<StoryEngagementUser>()
            // "likes" is read as a count above and as an array here, since optInt ignores an array
            // value and optJSONArray ignores a number.
            val likersArray = data.optJSONArray("likes") ?: data.optJSONArray("likers") ?: json.optJSONArray("likes") ?: json.optJSONArray("likers")
            if (likersArray != null) {
                for (i in 0 until likersArray.length()) {
                    StoryEngagementUser.fromJson(likersArray.optJSONObject(i))?.let { likers.add(it) }
                }
            }

            // A count of 0 also covers an absent key, so views_count 0 with 3 parsed viewers
            // reports 3.
            return StoryEngagementResult(
                storyId = storyId,
                isOwner = isOwner,
                likedByMe = likedByMe,
                viewsCount = if (viewsCount > 0) viewsCount else viewers.size,
                likesCount = if (likesCount > 0) likesCount else likers.size,
                viewers = viewers,
                likers = likers
            )
        }
    }
}
