/*
 * Models a chat permission mode, whether chatting is allowed, and optional remaining and max
 * counts. fromJson builds one from loosely typed JSON, and two preset values cover the starter and
 * match modes.
 */
package com.example.data.model

import org.json.JSONObject

data class ChatPermission(
    val mode: String = "starter",
    val allowed: Boolean = true,
    val remaining: Int? = null,
    val max: Int? = null,
    val message: String? = null
) {
    /**
     * The comparison ignores case, so "MATCH" or "Unlimited" also count.
     */
    val isUnlimited: Boolean
        get() = mode.equals("match", true) || mode.equals("unlimited", true)

    companion object {
        fun defaultStarter(): ChatPermission = ChatPermission(
            mode = "starter",
            allowed = true,
            remaining = 2,
            max = 2,
            message = "Starter chat · 2 messages available"
        )

        fun defaultMatch(): ChatPermission = ChatPermission(
            mode = "match",
            allowed = true,
            remaining = null,
            max = null,
            message = "Mutual Crush · Unlimited chat 💗"
        )

        fun fromJson(json: JSONObject?): ChatPermission {
            // A null object gives the starter preset with remaining = 2, while an empty object
            // gives remaining = null through the defaults below.
            if (json == null) return defaultStarter()
            val mode = json.optString("mode", "starter").lowercase()
            // When the key is absent, allowed is true. A number counts only when optInt gives 1,
            // so 2 is false. A string counts only for "true" in any case or "1". Any other type,
            // such as a JSON null, is allowed.
            val allowed = when {
                !json.has("allowed") -> true
                json.opt("allowed") is Boolean -> json.optBoolean("allowed")
                json.opt("allowed") is Number -> json.optInt("allowed") == 1
                json.opt("allowed") is String -> {
                    val s = json.optString("allowed")
                    s.equals("true", true) || s == "1"
                }
                else -> true
            }
            // An absent or null value stays null; a value optInt cannot read becomes 0.
            val remaining = if (json.has("remaining") && !json.isNull("remaining")) json.optInt("remaining") else null
            val max = if (json.has("max") && !json.isNull("max")) json.optInt("max") else null
            // A blank or missing message becomes null.
            val message = json.optString("message", "").ifBlank { null }
            return ChatPermission(
                mode = mode,
                allowed = allowed,
                remaining = remaining,
                max = max,
                message = message
            )
        }
    }
}
