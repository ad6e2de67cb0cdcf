/*
 * Maps one JSON object to an interest, accepting alternate keys for the name, icon and selection.
 */
package com.example.data.model

import org.json.JSONObject

data class Interest(
    val id: Long,
    val name: String,
    val icon: String? = null,
    val selected: Boolean = false
) {
    companion object {
        fun fromJson(json: JSONObject): Interest {
            val id = json.optLong("id")
            // A blank or absent name falls back to title, then to "Interest".
            val name = json.optString("name", "").ifBlank { json.optString("title", "Interest") }
            val iconStr = json.optString("icon").takeIf { it.isNotBlank() } ?: json.optString("emoji").takeIf { it.isNotBlank() }
            // Either flag being true marks the interest as selected.
            val isSelected = json.optBoolean("selected", false) || json.optBoolean("is_selected", false)
            return Interest(id, name, iconStr, isSelected)
        }
    }
}
