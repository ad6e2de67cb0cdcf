/*
 * Builds a username availability result from a JSON body and its HTTP status code. When the body
 * leaves out availability or a message, it fills them in.
 */
package com.example.data.model

import org.json.JSONObject

data class UsernameAvailability(
    val available: Boolean,
    val message: String,
    val field: String? = null
) {
    companion object {
        fun fromJson(json: JSONObject, statusCode: Int): UsernameAvailability {
            val success = statusCode == 200 && json.optBoolean("success", true)
            // With no "available" key, availability follows success. For example, status 200 with
            // no "success": false gives true, and status 409 gives false.
            val available = json.optBoolean("available", success)
            val message = json.optString("message").takeIf { it.isNotBlank() }
                ?: if (available) "✓ Username available" else "That username is already taken."
            val field = json.optString("field").takeIf { it.isNotBlank() }
            return UsernameAvailability(
                available = available,
                message = message,
                field = field
            )
        }
    }
}
