/*
 * Builds a MatchItem from a loosely shaped match JSON object. The other user's fields may sit in a
 * nested user or matched_user object, or inline beside the match's own fields. Each field tries
 * several keys in turn and ends at a fixed default or null. A MatchItem is returned only when it
 * can have a nonzero id and userId.
 */
package com.example.data.model

import org.json.JSONObject

data class MatchItem(
    val id: Long,
    val userId: Long,
    val name: String,
    val username: String,
    val profilePhoto: String? = null,
    val college: DiscoverCollege? = null,
    val course: String? = null,
    val academicYear: Int? = null,
    val age: Int? = null,
    val bio: String? = null,
    val matchedAt: String? = null
) {
    /**
     * This is null whenever college is null.
     */
    val collegeDisplayName: String?
        get() = college?.displayName

    companion object {
        fun fromJson(json: JSONObject): MatchItem? {
            // optLong falls back to match_id only when id is absent or not a number, and 0 stands
            // for no id.
            val matchId = json.optLong("id", json.optLong("match_id", 0L))
            // The user data may be nested or inline in the match object
            val matchedUser = json.optJSONObject("user")
                ?: json.optJSONObject("matched_user")
                ?: json

            // "user_id" comes first, as an inline match object's "id" is the match's own. An inline
            // match object with no user id falls back to the match id.
            val userId = matchedUser.optLong("user_id", matchedUser.optLong("id", matchId))
            // With neither id there is nothing to key the match on, so the entry is dropped.
            // Otherwise each id can stand in for the other below.
            if (userId == 0L && matchId == 0L) {
                return null
            }

            val name = parseCleanString(matchedUser.opt("name"))
                ?: parseCleanString(matchedUser.opt("username"))
                ?: "Student"
            // For example, userId 42 with no username gives student_42.
            val username = parseCleanString(matchedUser.opt("username")) ?: "student_$userId"
            val profilePhoto = parseCleanString(matchedUser.opt("profile_photo"))
                ?: parseCleanString(matchedUser.opt("avatar"))
                ?: parseCleanString(matchedUser.opt("photo"))
                ?: parseCleanString(matchedUser.opt("profile_image"))

            val college = DiscoverCollege.fromValue(matchedUser.opt("college"))
                ?: DiscoverCollege.fromValue(matchedUser.opt("college_name"))
            val course = parseCleanString(matchedUser.opt("course"))
                ?: parseCleanString(matchedUser.opt("department"))

            // optInt gives 0 for a missing or non-numeric key, and takeIf turns that, or any
            // negative, into null so the next key is tried.
            val academicYear = matchedUser.optInt("academic_year").takeIf { it > 0 }
                ?: matchedUser.optInt("year").takeIf { it > 0 }

            val age = matchedUser.optInt("age").takeIf { it > 0 }
            val bio = parseCleanString(matchedUser.opt("bio"))
            // The match object's own timestamp keys are checked before the user object's.
            val matchedAt = parseCleanString(json.opt("matched_at"))
                ?: parseCleanString(json.opt("created_at"))
                ?: parseCleanString(matchedUser.opt("matched_at"))

            // Both ids end up nonzero, because when one is 0 the early return has already ensured
            // the other is not.
            return MatchItem(
                id = if (matchId != 0L) matchId else userId,
                userId = if (userId != 0L) userId else matchId,
                name = name,
                username = username,
                profilePhoto = profilePhoto,
                college = college,
                course = course,
                academicYear = academicYear,
                age = age,
                bio = bio,
                matchedAt = matchedAt
            )
        }
    }
}
