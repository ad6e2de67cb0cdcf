/*
 * Turns a loosely shaped JSON student record into an immutable DiscoverStudent, accepting several
 * alternative key names for most fields. fromJson is the only entry point. It returns null for
 * null input or for a record whose id resolves to zero. Otherwise it resolves each field by trying
 * keys in a fixed order and taking the first usable value, passing strings through
 * parseCleanString and college values through DiscoverCollege.fromValue. Match state is worked out
 * first and then decides crushStatus.
 */
package com.example.data.model

import org.json.JSONArray
import org.json.JSONObject

data class DiscoverStudent(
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
    val isCollegeVerified: Boolean = false,
    val isFollowing: Boolean = false,
    val isMatched: Boolean = false,
    val crushStatus: String? = null,
    val matchId: Long? = null,
    val matchedAt: String? = null,
    val followersCount: Int? = null,
    val followingCount: Int? = null,
) {
    val collegeDisplayName: String?
        get() = college?.displayName

    companion object {
        fun fromJson(json: JSONObject?): DiscoverStudent? {
            if (json == null) return null
            
            // A present "id" wins even if "user_id" also exists. "user_id" is only read when "id"
            // is missing or not numeric.
            val id = json.optLong("id", json.optLong("user_id", 0L))
            if (id == 0L) return null
            
            // The name falls back to the username before the literal "Student", so a record with
            // only a username still shows that username as its name.
            val name = parseCleanString(json.opt("name"))
                ?: parseCleanString(json.opt("username")) ?: "Student"
            
            val username = parseCleanString(json.opt("username")) ?: "student_$id"
            
            val profilePhoto = parseCleanString(json.opt("profile_photo"))
                ?: parseCleanString(json.opt("avatar"))
                ?: parseCleanString(json.opt("photo"))
                ?: parseCleanString(json.opt("profile_image"))
                
            val college = DiscoverCollege.fromValue(json.opt("college"))
                ?: DiscoverCollege.fromValue(json.opt("college_name"))
                ?: DiscoverCollege.fromValue(json.opt("college_info"))
                
            val course = parseCleanString(json.opt("course")) 
                ?: parseCleanString(json.opt("department"))
                
            // optInt returns 0 when a key is missing, so a 0 or negative "academic_year" falls
            // through to "year". If both are non-positive, the result is null.
            val academicYear = json.optInt("academic_year").takeIf { it > 0 } ?: json.optInt("year").takeIf { it > 0 }
            val age = json.optInt("age").takeIf { it > 0 }
            val bio = parseCleanString(json.opt("bio"))
            
            val interestsArr = json.optJSONArray("interests")
            val interests = mutableListOf<String>()
            if (interestsArr != null) {
                for (i in 0 until interestsArr.length()) {
                    val item = interestsArr.opt(i)
                    // Array items may be objects, like {"title": "Chess"}, or plain values. Items
                    // for which no name resolves are skipped rather than stored as empty entries.
                    if (item is JSONObject) {
                        val name = parseCleanString(item.opt("name")) 
                            ?: parseCleanString(item.opt("interest"))
                            ?: parseCleanString(item.opt("title"))
                        if (name != null) interests.add(name)
                    } else {
                        val str = parseCleanString(item)
                        if (str != null) interests.add(str)
                    }
                }
            } else {
                // If it's a single string representing comma-separated interests
                val rawInterests = parseCleanString(json.opt("interests"))
                if (rawInterests != null) {
                    // For example, "music, ,art" splits into three pieces. Each piece goes through
                    // parseCleanString, and any piece that comes back null is dropped.
                    interests.addAll(rawInterests.split(",").mapNotNull { parseCleanString(it) })
                }
            }
            
            // A boolean value under any of the three keys wins, checked in the order shown. Only
            // when none of them holds a boolean does a numeric 1 count. For example, {"verified":
            // 1} fails optBoolean, then falls through to optInt("verified") == 1, which gives
            // true.
            val isCollegeVerified = json.optBoolean("is_college_verified", 
                json.optBoolean("college_verified", 
                    json.optBoolean("verified", 
                        json.optInt("is_college_verified", json.optInt("verified", 0)) == 1)))
                        
            val isFollowing = json.optBoolean("is_following", 
                json.optBoolean("following", 
                    json.optInt("is_following", json.optInt("following", 0)) == 1))
                    
            // The extra signals (a crush_status of "matched", or the mere presence of a "match" or
            // "match_id" key) apply only when neither "is_matched" nor "matched" holds a boolean.
            // An explicit false therefore overrides them.
            val isMatched = json.optBoolean("is_matched", 
                json.optBoolean("matched", 
                    json.optInt("is_matched", json.optInt("matched", 0)) == 1 || 
                    json.optString("crush_status").equals("matched", ignoreCase = true) ||
                    json.has("match") ||
                    json.has("match_id")))
                    
            val rawCrushStatus = parseCleanString(json.opt("crush_status"))
            val isCrushSent = json.optBoolean("crush_sent", 
                json.optBoolean("is_crush_sent", 
                    json.optInt("crush_sent", 0) == 1))
                    
            // Precedence: a derived match always reports "matched", even if the raw crush_status
            // says something else. After that comes the raw status, then "sent".
            val crushStatus = if (isMatched) {
                "matched"
            } else if (rawCrushStatus != null) {
                rawCrushStatus
            } else if (isCrushSent) {
                "sent"
            } else {
                null
            }
            
            // Tries the top-level match_id first, then the nested match object's id, then its
            // match_id. Zero or missing values fall through at each step, ending in null.
            val matchId = json.optLong("match_id").takeIf { it > 0 } ?: 
                json.optJSONObject("match")?.optLong("id")?.takeIf { it > 0 } ?:
                json.optJSONObject("match")?.optLong("match_id")?.takeIf { it > 0 }
                
            val matchedAt = parseCleanString(json.opt("matched_at")) ?: 
                parseCleanString(json.optJSONObject("match")?.opt("matched_at")) ?:
                parseCleanString(json.optJSONObject("match")?.opt("created_at"))

            return DiscoverStudent(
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
                isCollegeVerified = isCollegeVerified,
                isFollowing = isFollowing,
                isMatched = isMatched,
                crushStatus = crushStatus,
                matchId = matchId,
                matchedAt = matchedAt,
                followersCount = if (json.has("followers_count")) {
                    json.optInt("followers_count")
                } else if (json.has("followers") && json.opt("followers") !is JSONArray) {
                    json.optInt("followers")
                } else {
                    null
                },
                followingCount = if (json.has("following_count")) {
                    json.optInt("following_count")
                } else if (json.has("following") && json.opt("following") !is JSONArray) {
                    json.optInt("following")
                } else {
                    null
                }
            )
        }
    }
}
