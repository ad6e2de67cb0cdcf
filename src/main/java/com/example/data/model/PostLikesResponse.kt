/*
 * Builds a PostLikesResponse from a post-likes JSON reply, and parses each liker object with
 * PostLikerUser.fromJson.
 */
package com.example.data.model

import org.json.JSONObject

data class PostLikesResponse(
    val success: Boolean,
    val postId: Long,
    val likesCount: Int,
    val likedByMe: Boolean,
    val users: List<PostLikerUser>
) {
    companion object {
        fun fromJson(json: JSONObject): PostLikesResponse {
            val likersList = mutableListOf<PostLikerUser>()
            // The first array found is used, checked in the order users, likers, data. If none is
            // present the list stays empty, and elements that are not objects are skipped.
            val likersArr = json.optJSONArray("users") ?: json.optJSONArray("likers") ?: json.optJSONArray("data")
            if (likersArr != null) {
                for (i in 0 until likersArr.length()) {
                    val obj = likersArr.optJSONObject(i)
                    if (obj != null) {
                        likersList.add(PostLikerUser.fromJson(obj))
                    }
                }
            }
            
            val postId = json.optLong("post_id", 0L)
            
            // Missing fields fall back to defaults. success becomes true and likesCount becomes
            // the number of parsed likers. likedByMe is true if either liked_by_me or is_liked is
            // true.
            return PostLikesResponse(
                success = json.optBoolean("success", true),
                postId = postId,
                likesCount = json.optInt("likes_count", likersList.size),
                likedByMe = json.optBoolean("liked_by_me", false) || json.optBoolean("is_liked", false),
                users = likersList
            )
        }
    }
}
