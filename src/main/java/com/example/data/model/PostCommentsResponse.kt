/*
 * Parses a page of post comments: each object in the comments or data array becomes a
 * PostCommentItem, and the surrounding flags, count and pagination are read with defaults.
 */
package com.example.data.model

import org.json.JSONObject

data class PostCommentsResponse(
    val success: Boolean,
    val postId: Long,
    val isPostOwner: Boolean = false,
    val commentsEnabled: Boolean = true,
    val commentsCount: Int = 0,
    val comments: List<PostCommentItem> = emptyList(),
    val pagination: CommentsPagination? = null
) {
    companion object {
        fun fromJson(json: JSONObject): PostCommentsResponse {
            val list = ArrayList<PostCommentItem>()
            val commentsArr = json.optJSONArray("comments") ?: json.optJSONArray("data")
            if (commentsArr != null) {
                for (i in 0 until commentsArr.length()) {
                    // Entries that are not JSON objects are skipped rather than failing the parse.
                    commentsArr.optJSONObject(i)?.let { item ->
                        list.add(PostCommentItem.fromJson(item))
                    }
                }
            }

            // paginationObj may be null and is passed as it is to CommentsPagination.fromJson.
            val paginationObj = json.optJSONObject("pagination")
            // Without comments_count, the count is the parsed list size, so three comment objects
            // give 3.
            return PostCommentsResponse(
                success = json.optBoolean("success", true),
                postId = json.optLong("post_id", 0L),
                isPostOwner = json.optBoolean("is_post_owner", false),
                commentsEnabled = json.optBoolean("comments_enabled", true),
                commentsCount = json.optInt("comments_count", list.size),
                comments = list,
                pagination = CommentsPagination.fromJson(paginationObj)
            )
        }
    }
}
