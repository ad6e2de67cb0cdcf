/*
 * Builds a feed result from a JSON response, reading "posts" and "pagination" either at the top
 * level or nested under a "data" object. Each post object goes through PostItem.fromJson, and
 * FeedPagination.fromJson receives whatever pagination object was found.
 */
package com.example.data.model

import org.json.JSONArray
import org.json.JSONObject

data class FeedResult(
    val posts: List<PostItem>,
    val pagination: FeedPagination?,
) {
    companion object {
        fun fromJson(json: JSONObject): FeedResult {
            val postsList = mutableListOf<PostItem>()
            // A top-level "posts" array wins over data.posts. If neither key holds an array, the
            // list stays empty.
            val postsArray = json.optJSONArray("posts") ?: json.optJSONObject("data")?.optJSONArray("posts")
            if (postsArray != null) {
                for (i in 0 until postsArray.length()) {
                    // Entries that are not JSON objects are skipped.
                    val postObj = postsArray.optJSONObject(i)
                    if (postObj != null) {
                        postsList.add(PostItem.fromJson(postObj))
                    }
                }
            }
            val paginationObj = json.optJSONObject("pagination") ?: json.optJSONObject("data")?.optJSONObject("pagination")
            val pagination = FeedPagination.fromJson(paginationObj)

            // Keep only the first post for each id
            val uniquePosts = postsList.distinctBy { it.id }

            return FeedResult(
                posts = uniquePosts,
                pagination = pagination,
            )
        }
    }
}
