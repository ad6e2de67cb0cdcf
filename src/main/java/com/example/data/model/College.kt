/*
 * Maps a college JSON object onto College, trying several alternative keys for each field and
 * turning blank strings into null.
 */
package com.example.data.model

import org.json.JSONObject

data class College(
    val id: Long,
    val name: String,
    val shortName: String? = null,
    val city: String? = null,
    val state: String? = null,
    val emailDomain: String? = null,
    val logoUrl: String? = null
) {
    companion object {
        fun fromJson(json: JSONObject): College {
            // A missing or non-positive id falls back to college_id, and then to 0.
            val id = json.optLong("id").takeIf { it > 0 }
                ?: json.optLong("college_id").takeIf { it > 0 } ?: 0L
            return College(
                id = id,
                name = json.optString("name").ifBlank {
                    json.optString("college_name", "Unknown College")
                },
                shortName = json.optString("short_name").ifBlank { null }
                    ?: json.optString("code").ifBlank { null },
                city = json.optString("city").ifBlank { null },
                state = json.optString("state").ifBlank { null },
                emailDomain = json.optString("email_domain").ifBlank { null }
                    ?: json.optString("domain").ifBlank { null }
                    ?: json.optString("allowed_domain").ifBlank { null },
                logoUrl = json.optString("logo").ifBlank { null }
                    ?: json.optString("logo_url").ifBlank { null }
            )
        }
    }
}
