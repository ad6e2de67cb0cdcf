/*
 * Parses one discover feed page from a response whose shape varies. The student array is taken
 * from students, users or results inside a data object or at the root, or from data when data is
 * itself an array. Entries that DiscoverStudent.fromJson turns into null are dropped. Paging
 * fields are read from the same place, with the root as fallback.
 */
package com.example.data.model

import org.json.JSONArray
import org.json.JSONObject

data class DiscoverFeedResult(
    val students: List<DiscoverStudent> = emptyList(),
    val hasMore: Boolean = false,
    val nextCursor: String? = null
) {
    companion object {
        fun fromJson(json: JSONObject): DiscoverFeedResult {
            val studentsList = mutableListOf<DiscoverStudent>()
            
            // Elements may be nested in a data object or sit at the root
            val data = json.optJSONObject("data") ?: json
            
            // Check for 'students', 'users', 'results' keys
            val arr = data.optJSONArray("students") 
                ?: data.optJSONArray("users") 
                ?: data.optJSONArray("results") 
                ?: json.optJSONArray("data") // data may itself be the array
                ?: JSONArray()

            for (i in 0 until arr.length()) {
                // optJSONObject gives null for an element that is not an object, and that null is
                // passed on as is.
                val itemJson = arr.optJSONObject(i)
                DiscoverStudent.fromJson(itemJson)?.let {
                    studentsList.add(it)
                }
            }

            // The root has_more is used only when the data object lacks the key. With no data
            // object, both reads hit the root.
            val hasMore = data.optBoolean("has_more", json.optBoolean("has_more", false))
            // A missing key gives a blank string, which triggers the root fallback.
            val nextCursor = data.optString("next_cursor").takeIf { it.isNotBlank() } 
                ?: json.optString("next_cursor").takeIf { it.isNotBlank() }

            return DiscoverFeedResult(
                students = studentsList,
                hasMore = hasMore,
                nextCursor = nextCursor
            )
        }
    }
}
