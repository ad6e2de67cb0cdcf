package com.example.data.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns trimmed text, or null for null, objects, arrays, blank, "null", "undefined" or bracketed
 * JSON-like strings.
 */
fun parseCleanString(value: Any?): String? {
    if (value == null) return null
    // Safely handle if value is actually a nested object or array by skipping it
    if (value is JSONObject || value is JSONArray) return null
    val str = value.toString().trim()
    if (str.isEmpty() || str.equals("null", ignoreCase = true) || str.equals("undefined", ignoreCase = true)) {
        return null
    }
    // Reject strings that look like raw JSON {...} or [...]
    if ((str.startsWith("{") && str.endsWith("}")) || (str.startsWith("[") && str.endsWith("]"))) {
        return null
    }
    return str
}
