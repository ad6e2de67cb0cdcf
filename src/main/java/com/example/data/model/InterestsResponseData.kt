/*
 * Parses an interests payload into its list plus selection limits, taking whichever of several
 * keys is present.
 */
package com.example.data.model

import org.json.JSONArray
import org.json.JSONObject

data class InterestsResponseData(
    val interests: List<Interest>,
    val selectedCount: Int = 0,
    val minimumRequired: Int = 3,
    val maximumAllowed: Int = 8
) {
    companion object {
        fun fromJson(json: JSONObject): InterestsResponseData {
            val list = mutableListOf<Interest>()
            // Uses the first array found under these keys; if none exists, the list is empty
            // instead of failing.
            val arr = json.optJSONArray("interests") ?: json.optJSONArray("data") ?: json.optJSONArray("list") ?: JSONArray()
            for (i in 0 until arr.length()) {
                // Entries that are not objects are skipped.
                arr.optJSONObject(i)?.let { list.add(Interest.fromJson(it)) }
            }

            // Zero counts as absent, so minimum_required 0 with min_required 2 gives 2, and
            // neither key gives 3.
            val minReq = json.optInt("minimum_required").takeIf { it > 0 } ?: json.optInt("min_required").takeIf { it > 0 } ?: 3
            val maxAllowed = json.optInt("maximum_allowed").takeIf { it > 0 } ?: json.optInt("max_allowed").takeIf { it > 0 } ?: 8
            // Without selected_count, counts parsed entries flagged selected.
            val selCount = json.optInt("selected_count", list.count { it.selected })

            return InterestsResponseData(list, selCount, minReq, maxAllowed)
        }
    }
}
