/*
 * Turns a loosely shaped user JSON payload into an immutable PublicUserProfile. fromJson first
 * picks the object holding the fields, then reads each field by trying several alternative keys in
 * turn, so the first key that yields a usable value wins. Strings go through parseCleanString and
 * colleges through DiscoverCollege.fromValue, and a missing or empty value falls through to the
 * next key. The crush status is derived after the match flag, so a match always overrides any raw
 * status.
 */
package com.example.data.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * Defaults let the model be built with only id, name and username; nullable counts stay null when
 * the payload carries none, so that case differs from a real zero.
 */
data class PublicUserProfile(
    val id: Long,
    val name: String,
    val username: String,
    val profilePhoto: String? = null,
    val college: DiscoverCollege? = null,
    val course: String? = null,
    val academicYear: Int? = null,
    val age: Int? = null,
    val bio: String? = null,
    val interests: List<String> = emptyList(),
    val photos: List<String> = emptyList(),
    val isCollegeVerified: Boolean = false,
    val isFollowing: Boolean = false,
    val followersCount: Int? = null,
    val followingCount: Int? = null,
    val postsCount: Int? = null,
    val isMatched: Boolean = false,
    val crushStatus: String? = null,
    val matchId: Long? = null,
    val matchedAt: String? = null
) {
    /**
     * Null whenever college is null.
     */
    val collegeDisplayName: String?
        get() = college?.displayName

    companion object {
        /**
         * Returns null only when no non-zero id is found; every other field has a fallback or
         * stays empty or null.
         */
        fun fromJson(json: JSONObject): PublicUserProfile? {
            // Uses the first of the data, user or profile wrapper objects that is present,
            // otherwise the root object itself.
            val data = json.optJSONObject("data")
                ?: json.optJSONObject("user")
                ?: json.optJSONObject("profile")
                ?: json

            // A missing or non-numeric id falls back to user_id, and both missing gives 0.
            val id = data.optLong("id", data.optLong("user_id", 0L))
            if (id == 0L) return null

            // For example, id 42 with no name or username gives name "Student" and username
            // "student_42".
            val name = parseCleanString(data.opt("name"))
                ?: parseCleanString(data.opt("username"))
                ?: "Student"

            val username = parseCleanString(data.opt("username"))
                ?: "student_$id"

            val profilePhoto = parseCleanString(data.opt("profile_photo"))
                ?: parseCleanString(data.opt("avatar"))
                ?: parseCleanString(data.opt("photo"))
                ?: parseCleanString(data.opt("profile_image"))

            val college = DiscoverCollege.fromValue(data.opt("college"))
                ?: DiscoverCollege.fromValue(data.opt("college_name"))
                ?: DiscoverCollege.fromValue(data.opt("college_info"))

            val course = parseCleanString(data.opt("course"))
                ?: parseCleanString(data.opt("department"))

            // optInt returns 0 for a missing key, so takeIf treats 0 and negatives as absent and
            // moves on to year.
            val academicYear = data.optInt("academic_year").takeIf { it > 0 }
                ?: data.optInt("year").takeIf { it > 0 }

            val age = data.optInt("age").takeIf { it > 0 }

            val bio = parseCleanString(data.opt("bio"))

            val interests = mutableListOf<String>()
            val interestsArray = data.optJSONArray("interests")
            // Array items may be objects, read through name, interest or title, or plain values;
            // items with no usable text are dropped.
            if (interestsArray != null) {
                for (i in 0 until interestsArray.length()) {
                    val item = interestsArray.opt(i)
                    if (item is JSONObject) {
                        val name = parseCleanString(item.opt("name"))
                            ?: parseCleanString(item.opt("interest"))
                            ?: parseCleanString(item.opt("title"))
                        if (name != null) {
                            interests.add(name)
                        }
                    } else {
                        val value = parseCleanString(item)
                        if (value != null) {
                            interests.add(value)
                        }
                    }
                }
            } else {
                // Interests may also arrive as a comma-separated string
                val interestsString = parseCleanString(data.opt("interests"))
                if (interestsString != null) {
                    interestsString.split(",").mapNotNull { parseCleanString(it) }.forEach {
                        interests.add(it)
                    }
                }
            }

            val photos = mutableListOf<String>()
            // Only the first key holding an array is read, so images is ignored whenever photos or
            // gallery is an array.
            val photosArray = data.optJSONArray("photos")
                ?: data.optJSONArray("gallery")
                ?: data.optJSONArray("images")
            if (photosArray != null) {
                for (i in 0 until photosArray.length()) {
                    val item = photosArray.opt(i)
                    if (item is JSONObject) {
                        val path = parseCleanString(item.opt("path"))
                            ?: parseCleanString(item.opt("url"))
                            ?: parseCleanString(item.opt("image"))
                        if (path != null) {
                            photos.add(path)
                        }
                    } else {
                        val value = parseCleanString(item)
                        if (value != null) {
                            photos.add(value)
                        }
                    }
                }
            }

            // The Boolean chain handles true and false values, and the innermost optInt treats a
            // numeric 1 as true; a Boolean false under an earlier key wins over a later 1.
            val isCollegeVerified = data.optBoolean("is_college_verified",
                data.optBoolean("college_verified",
                data.optBoolean("verified",
                data.optInt("is_college_verified", data.optInt("verified", 0)) == 1
            )))

            val isFollowing = data.optBoolean("is_following",
                data.optBoolean("following",
                data.optInt("is_following", data.optInt("following", 0)) == 1
            ))

            // Besides the flags, a crush_status of "matched" or the mere presence of a match or
            // match_id key marks the profile as matched.
            val isMatched = data.optBoolean("is_matched",
                data.optBoolean("matched",
                data.optInt("is_matched", data.optInt("matched", 0)) == 1 ||
                data.optString("crush_status").equals("matched", ignoreCase = true) ||
                data.has("match") || data.has("match_id")
            ))

            val rawCrushStatus = parseCleanString(data.opt("crush_status"))
            val isCrushSent = data.optBoolean("crush_sent", data.optBoolean("is_crush_sent", data.optInt("crush_sent", 0) == 1))
            
            // Precedence: matched, then the raw crush_status, then "sent" if a crush_sent flag is
            // set, otherwise null.
            val resolvedCrushStatus = if (isMatched) "matched" else (rawCrushStatus ?: if (isCrushSent) "sent" else null)

            // A top-level match_id wins; otherwise the id or match_id inside the match object is
            // used, and non-positive values count as absent.
            val matchId = data.optLong("match_id").takeIf { it > 0 }
                ?: data.optJSONObject("match")?.optLong("id")?.takeIf { it > 0 }
                ?: data.optJSONObject("match")?.optLong("match_id")?.takeIf { it > 0 }

            val matchedAt = parseCleanString(data.opt("matched_at"))
                ?: parseCleanString(data.optJSONObject("match")?.opt("matched_at"))
                ?: parseCleanString(data.optJSONObject("match")?.opt("created_at"))

            // The *_count key takes priority; a plain followers value is read as a number only
            // when it is not an array, and a non-numeric value there gives 0 through optInt.
            val followersCount = if (data.has("followers_count")) {
                data.optInt("followers_count")
            } else if (data.has("followers") && data.opt("followers") !is JSONArray) {
                data.optInt("followers")
            } else {
                null
            }

            val followingCount = if (data.has("following_count")) {
                data.optInt("following_count")
            } else if (data.has("following") && data.opt("following") !is JSONArray) {
                data.optInt("following")
            } else {
                null
            }

            val postsCount = if (data.has("posts_count")) {
                data.optInt("posts_count")
            } else if (data.has("posts") && data.opt("posts") !is JSONArray) {
                data.optInt("posts")
            } else {
                null
            }

            // The interests and photos lists built above are passed in as they are.
            return PublicUserProfile(
                id = id,
                name = name,
                username = username,
                profilePhoto = profilePhoto,
                college = college,
                course = course,
                academicYear = academicYear,
                age = age,
                bio = bio,
                interests = interests,
                photos = photos,
                isCollegeVerified = isCollegeVerified,
                isFollowing = isFollowing,
                followersCount = followersCount,
                followingCount = followingCount,
                postsCount = postsCount,
                isMatched = isMatched,
                crushStatus = resolvedCrushStatus,
                matchId = matchId,
                matchedAt = matchedAt
            )
        }
    }
}
