package com.example.data.model

import org.json.JSONObject

data class SendSecretCrushResult(
    val isSuccess: Boolean,
    val isMatch: Boolean,
    val message: String?,
    val matchId: Long? = null,
    val matchedUser: DiscoverStudent? = null
) {
    /** The same flag as isMatch, under the name the profile screen reads. */
    val matched: Boolean get() = isMatch

    companion object {
        fun fromJson(json: JSONObject): SendSecretCrushResult {
            // Support multiple success flag formats; a missing flag counts as success
            val isSuccess = !json.has("success") ||
                json.optBoolean("success", false) || json.optInt("success", 0) == 1
            
            // Robust detection for boolean flags returned by backend in various naming typologies
            val isMatch = json.optBoolean("is_match", false) || 
                          json.optBoolean("matched", false) || 
                          json.optBoolean("mutual", false) ||
                          json.optBoolean("is_mutual", false) ||
                          json.optInt("is_match", 0) == 1 ||
                          json.optInt("matched", 0) == 1 ||
                          json.has("match") ||
                          json.has("match_id")

            // optLong gives 0 for a missing key, so ids of 0 or less fall through to match.id,
            // then to match.match_id.
            val matchId = json.optLong("match_id").takeIf { it > 0 }
                ?: json.optJSONObject("match")?.optLong("id")?.takeIf { it > 0 }
                ?: json.optJSONObject("match")?.optLong("match_id")?.takeIf { it > 0 }

            // Try checking match, matched_user, or user objects
            val matchObj = json.optJSONObject("match")
                ?: json.optJSONObject("matched_user")
                ?: json.optJSONObject("user")
            val matchedUser = matchObj?.let { DiscoverStudent.fromJson(it) }
            
            val message = parseCleanString(json.opt("message"))

            return SendSecretCrushResult(
                isSuccess = isSuccess,
                isMatch = isMatch,
                message = message,
                matchId = matchId,
                matchedUser = matchedUser
            )
        }
    }
}
