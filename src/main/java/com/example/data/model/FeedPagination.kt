/*
 * Reads a feed page's continuation data: whether more items exist and the cursor id for the next
 * request.
 */
package com.example.data.model

import org.json.JSONObject

data class FeedPagination(
    val hasMore: Boolean = false,
    val nextBeforeId: Long? = null,
) {
    companion object {
        fun fromJson(json: JSONObject?): FeedPagination? {
            if (json == null) return null
            // A missing or non-positive id becomes null, meaning no cursor.
            val nextBeforeId = json.optLong("next_before_id").takeIf { it > 0 }
            return FeedPagination(
                hasMore = json.optBoolean("has_more", false),
                nextBeforeId = nextBeforeId
            )
        }
    }
}
