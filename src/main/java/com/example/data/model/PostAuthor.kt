/*
 * Builds the author of a post from JSON that may nest the author under "author" or "user", or hold
 * its fields at the top level. Each field is taken from the first of several alternative keys that
 * gives a usable value. Blank text, the text "null" and non-positive ids count as missing. The
 * college is read by PostAuthorCollege, tried on three keys in turn.
 */
package com.example.data.model

import org.json.JSONObject

data class PostAuthor(
    val id: Long? = null,
    val name: String? = null,
    val username: String? = null,
    val profilePhoto: String? = null,
    val college: PostAuthorCollege? = null
) {
    companion object {
        private fun cleanString(value: String?): String? {
            // Blank text and the literal text "null", in any case, both count as missing.
            if (value == null || value.isBlank() || value.equals("null", ignoreCase = true)) return null
            return value
        }

        /**
         * optLong gives 0 for a missing key, so zero or negative ids count as absent.
         */
        private fun cleanId(value: Long?): Long? = value?.takeIf { it > 0L }

        fun fromJson(json: JSONObject?): PostAuthor? {
            if (json == null) return null

            // Author fields may sit under "author", under "user", or at the top level.
            val userObj = json.optJSONObject("author") ?: json.optJSONObject("user") ?: json
            val id = cleanId(userObj.optLong("id"))
                ?: cleanId(userObj.optLong("user_id"))
                ?: cleanId(userObj.optLong("author_id"))

            val name = cleanString(userObj.optString("name", null))
                ?: cleanString(userObj.optString("author_name", null))
                ?: cleanString(userObj.optString("user_name", null))

            val username = cleanString(userObj.optString("username", null))
                ?: cleanString(userObj.optString("author_username", null))

            val profilePhoto = cleanString(userObj.optString("profile_photo", null))
                ?: cleanString(userObj.optString("avatar", null))
                ?: cleanString(userObj.optString("photo", null))
                ?: cleanString(userObj.optString("author_photo", null))

            // When "college" is absent or PostAuthorCollege.fromJson returns null for it, the
            // short-name key is tried and then the full-name key.
            val college = PostAuthorCollege.fromJson(userObj.opt("college"))
                ?: PostAuthorCollege.fromJson(userObj.opt("college_short_name"))
                ?: PostAuthorCollege.fromJson(userObj.opt("college_name"))

            // Without an id, name or username there is no author.
            if (id == null && name == null && username == null) return null

            return PostAuthor(
                id = id,
                name = name,
                username = username,
                profilePhoto = profilePhoto,
                college = college
            )
        }
    }
}
