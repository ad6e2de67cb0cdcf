/*
 * Reads comment paging metadata, and returns null only for a null object. A missing or nonpositive
 * "next_before_id" becomes null, "has_more" defaults to false and "limit" defaults to 30.
 */
package com.example.data.model

import org.json.JSONObject

data class CommentsPagination(
    val hasMore: Boolean = false,
    val nextBeforeId: Long? = null,
    val limit: Int = 30
) {
    companion object {
        fun fromJson(json: JSONObject?): CommentsPagination? {
            if (json == null) return null
            val nextId = json.optLong("next_before_id").takeIf { it > 0L }
            return CommentsPagination(
                hasMore = json.optBoolean("has_more", false),
                nextBeforeId = nextId,
                limit = json.optInt("limit", 30)
            )
        }
    }
}
