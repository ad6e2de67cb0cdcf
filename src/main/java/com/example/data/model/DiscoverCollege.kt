/*
 * Builds a college from a loose value. A JSON object supplies id, name, short_name or code, and
 * city. A bare string fills both name and short name. Every text field goes through
 * parseCleanString.
 */
package com.example.data.model

import org.json.JSONObject

data class DiscoverCollege(
    val id: Long? = null,
    val name: String? = null,
    val shortName: String? = null,
    val city: String? = null
) {
    companion object {
        fun fromValue(value: Any?): DiscoverCollege? {
            if (value == null) return null
            if (value is JSONObject) {
                // optLong gives 0 for a missing or unparseable id, and any id of 0 or less becomes
                // null.
                val id = value.optLong("id").takeIf { it > 0 }
                val name = parseCleanString(value.opt("name"))
                val shortName = parseCleanString(value.opt("short_name")) ?: parseCleanString(value.opt("code"))
                val city = parseCleanString(value.opt("city"))
                // An object holding only a city, such as {"city":"X"}, yields null.
                if (name != null || shortName != null || id != null) {
                    return DiscoverCollege(id = id, name = name, shortName = shortName, city = city)
                }
            } else if (value is String) {
                val cleanStr = parseCleanString(value)
                if (cleanStr != null) {
                    return DiscoverCollege(name = cleanStr, shortName = cleanStr)
                }
            }
            return null
        }
    }
    /**
     * Prefers shortName and falls back to name when it is null or blank.
     */
    val displayName: String?
        get() = shortName?.takeIf { it.isNotBlank() } ?: name?.takeIf { it.isNotBlank() }
}
