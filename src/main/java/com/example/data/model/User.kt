/*
 * Defines the user profile model and a forgiving parser that builds it from a JSON response whose
 * shape and key names vary. fromJson first finds the object that holds the user fields, then reads
 * each field through a chain of alias keys, taking the first usable value. Blank strings and the
 * literal text "null" count as missing everywhere. Academic year takes the first alias above zero.
 * College verification is true if any of many boolean, 0/1 or "verified" status keys says so, at
 * the top level or inside a college object.
 */
package com.example.data.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * Every field is optional. Missing text and numbers stay null, lists default to empty, and
 * isEmailVerified, isProfileCompleted and isDiscoverable default to true.
 */
data class User(
    val id: Long? = null,
    val name: String? = null,
    val username: String? = null,
    val email: String? = null,
    val collegeEmail: String? = null,
    val college: String? = null,
    val collegeShortName: String? = null,
    val course: String? = null,
    val academicYear: Int? = null,
    val gender: String? = null,
    val profilePhoto: String? = null,
    val bio: String? = null,
    val isCollegeVerified: Boolean = false,
    val interests: List<String> = emptyList(),
    val photos: List<String> = emptyList(),
    val galleryPhotos: List<com.example.data.model.GalleryPhoto> = emptyList(),
    val postsCount: Int? = null,
    val followersCount: Int? = null,
    val followingCount: Int? = null,
    val isEmailVerified: Boolean = true,
    val isProfileCompleted: Boolean = true,
    val isDiscoverable: Boolean = true,
    val verificationStatus: String? = null
) {
    companion object {
        /**
         * The user object is looked up as data.user, then user, then data, and finally the root
         * itself. For {"data":{"user":{"id":3}}} the inner object is used. Because of the final
         * fallback, a flat object with the fields at the top level also parses.
         */
        fun fromJson(jsonObj: JSONObject): User {
            // Inspect if it's wrapped in "user" or "data" keys
            val userObj = jsonObj.optJSONObject("data")?.optJSONObject("user")
                ?: jsonObj.optJSONObject("user")
                ?: jsonObj.optJSONObject("data")
                ?: jsonObj

            // Resolve the full and short college names from several property naming variations
            var resolvedCollege: String? = null
            var resolvedShort: String? = null

            // The college value can be an object, a plain string, or absent. Each form goes down
            // its own branch, and the value kept here is reused later for the verification and
            // college email checks.
            val collegeVal = userObj.opt("college")
            if (collegeVal is JSONObject) {
                // The short name prefers short_name, then code.
                resolvedShort = collegeVal.optString("short_name")
                    .takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
                    ?: collegeVal.optString("code")
                        .takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
                resolvedCollege = collegeVal.optString("name")
                    .takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
                
                // Each name fills in for the other when one is missing, so the two end up either
                // both set or both null. For example, {"name":"X"} gives college "X" and short
                // name "X".
                if (resolvedShort == null) resolvedShort = resolvedCollege
                if (resolvedCollege == null) resolvedCollege = resolvedShort
            } else if (collegeVal is String && collegeVal.isNotBlank() && !collegeVal.equals("null", ignoreCase = true)) {
                // In the plain string case the string is the full name. The short name is "IEM"
                // when the string matches one of the listed institute spellings, and is otherwise
                // the same string.
                resolvedCollege = collegeVal
                resolvedShort = if (
                    collegeVal.contains("Institute of Engineering & Management", ignoreCase = true) ||
                    collegeVal.contains("Institute of Engineering and Management", ignoreCase = true) ||
                    collegeVal.equals("IEM", ignoreCase = true)
                ) {
                    "IEM"
                } else {
                    collegeVal
                }
            } else {
                // Check direct top level college strings
                val directName = userObj.optString("college_name").takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
                // When there is no usable college value, the parser falls back to separate
                // top-level keys, and college_code stands in for a missing college_short_name.
                val directShort = userObj.optString("college_short_name").takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
                    ?: userObj.optString("college_code").takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
                
                // Here only the "Engineering & Management" spelling in college_name maps to "IEM".
                // Any other name with no short key reuses the full name as the short name.
                resolvedShort = directShort ?: if (directName != null && directName.contains("Engineering & Management", ignoreCase = true)) "IEM" else directName
                // If only a short key is present, it also becomes the full name, so
                // {"college_code":"ABC"} sets both fields to "ABC".
                resolvedCollege = directName ?: resolvedShort
            }

            // Parse interests from objects or plain values
            val interestsList = mutableListOf<String>()
            // Interests may be objects or plain values.
            val interestsArr = userObj.optJSONArray("interests")
            if (interestsArr != null) {
                for (i in 0 until interestsArr.length()) {
                    val itemObj = interestsArr.opt(i)
                    if (itemObj is JSONObject) {
                        // For an object, the name comes from name, then title, then interest. An
                        // object with none of these is dropped.
                        val name = itemObj.optString("name").takeIf { !it.isNullOrBlank() && !it.equals("null", ignoreCase = true) }
                            ?: itemObj.optString("title").takeIf { !it.isNullOrBlank() && !it.equals("null", ignoreCase = true) }
                            ?: itemObj.optString("interest").takeIf { !it.isNullOrBlank() && !it.equals("null", ignoreCase = true) }
                        if (name != null) interestsList.add(name)
                    } else if (itemObj != null) {
                        // A non-object item is turned into its string form, so a number 5 is
                        // stored as "5".
                        val str = itemObj.toString().trim()
                        if (str.isNotBlank() && !str.equals("null", ignoreCase = true)) {
                            interestsList.add(str)
                        }
                    }
                }
            }

            // Parse photos and gallery photos
            val photosList = mutableListOf<String>()
            val galleryList = mutableListOf<com.example.data.model.GalleryPhoto>()
            
            // Only the first of these keys that holds an array is read. A present but empty
            // "photos" array stops the search, even if "gallery" has items.
            val photosArr = userObj.optJSONArray("photos")
                ?: userObj.optJSONArray("gallery")
                ?: userObj.optJSONArray("images")
                ?: userObj.optJSONArray("gallery_photos")

            if (photosArr != null) {
                for (i in 0 until photosArr.length()) {
                    val itemObj = photosArr.opt(i)
                    // An object item feeds the photos and gallery lists independently, so the two
                    // lists can differ in length and order of coverage.
                    if (itemObj is JSONObject) {
                        // Add to simple strings display list
                        val urlStr = itemObj.optString("path").takeIf { !it.isNullOrBlank() && !it.equals("null", ignoreCase = true) }
                            ?: itemObj.optString("url").takeIf { !it.isNullOrBlank() && !it.equals("null", ignoreCase = true) }
                            ?: itemObj.optString("image").takeIf { !it.isNullOrBlank() && !it.equals("null", ignoreCase = true) }
                            ?: itemObj.optString("photo").takeIf { !it.isNullOrBlank() && !it.equals("null", ignoreCase = true) }
                        // For the URL list, the address is taken from path, then url, then image,
                        // then photo.
                        if (urlStr != null) photosList.add(urlStr)

                        // Parse into GalleryPhoto object model
                        val photo = com.example.data.model.GalleryPhoto.fromJson(itemObj)
                        // Only items that GalleryPhoto.fromJson turns into an object, rather than
                        // null, go into the gallery list.
                        if (photo != null) galleryList.add(photo)
                    } else if (itemObj != null) {
                        // Plain string items go only into the URL list, never into the gallery
                        // list.
                        val str = itemObj.toString().trim()
                        if (str.isNotBlank() && !str.equals("null", ignoreCase = true)) {
                            photosList.add(str)
                        }
                    }
                }
            }

            // Parse posts, followers, and following metrics flexibly
            val postsCountVal = if (userObj.has("posts_count")) {
                // A count key wins as soon as it exists, even if its value is 0. optInt gives 0
                // for a value that is not numeric.
                userObj.optInt("posts_count")
            } else if (userObj.has("posts") && userObj.opt("posts") !is JSONArray) {
                userObj.optInt("posts")
            } else if (userObj.has("total_posts")) {
                userObj.optInt("total_posts")
            } else {
                null
            }

            // This follows the same order as posts. The bare key is skipped when it holds an
            // array, so {"followers":[...],"total_followers":12} yields 12. When no key is present
            // the count stays null rather than 0.
            val followersCountVal = if (userObj.has("followers_count")) {
                userObj.optInt("followers_count")
            } else if (userObj.has("followers") && userObj.opt("followers") !is JSONArray) {
                userObj.optInt("followers")
            } else if (userObj.has("total_followers")) {
                userObj.optInt("total_followers")
            } else {
                null
            }

            // Following counts are resolved the same way: following_count, then a non-array
            // following, then total_following.
            val followingCountVal = if (userObj.has("following_count")) {
                userObj.optInt("following_count")
            } else if (userObj.has("following") && userObj.opt("following") !is JSONArray) {
                userObj.optInt("following")
            } else if (userObj.has("total_following")) {
                userObj.optInt("total_following")
            } else {
                null
            }

            // Parse course/department using fallback aliases
            val courseVal = userObj.optString("course").takeIf { !it.isNullOrBlank() && !it.equals("null", ignoreCase = true) }
                ?: userObj.optString("department").takeIf { !it.isNullOrBlank() && !it.equals("null", ignoreCase = true) }
                ?: userObj.optString("stream").takeIf { !it.isNullOrBlank() && !it.equals("null", ignoreCase = true) }
                ?: userObj.optString("branch").takeIf { !it.isNullOrBlank() && !it.equals("null", ignoreCase = true) }
                ?: userObj.optString("program").takeIf { !it.isNullOrBlank() && !it.equals("null", ignoreCase = true) }
                ?: userObj.optString("major").takeIf { !it.isNullOrBlank() && !it.equals("null", ignoreCase = true) }

            // Parse academic year using fallback aliases
            val yearVal = userObj.optInt("academic_year").takeIf { it > 0 }
                ?: userObj.optInt("year").takeIf { it > 0 }
                ?: userObj.optInt("academic_year_id").takeIf { it > 0 }
                ?: userObj.optInt("batch_year").takeIf { it > 0 }
                ?: userObj.optInt("study_year").takeIf { it > 0 }
                ?: userObj.optInt("year_of_study").takeIf { it > 0 }

            // Parse college verified status using fallback aliases
            val isCollegeVerifiedVal = userObj.optBoolean("is_college_verified", false) ||
                userObj.optBoolean("college_verified", false) ||
                userObj.optBoolean("verified", false) ||
                userObj.optBoolean("is_verified", false) ||
                userObj.optInt("is_college_verified", 0) == 1 ||
                userObj.optInt("college_verified", 0) == 1 ||
                userObj.optInt("verified", 0) == 1 ||
                userObj.optInt("is_verified", 0) == 1 ||
                userObj.optString("verification_status").equals("verified", ignoreCase = true) ||
                userObj.optString("college_verification_status").equals("verified", ignoreCase = true) ||
                userObj.optString("college_status").equals("verified", ignoreCase = true) ||
                (collegeVal is JSONObject && collegeVal.optBoolean("is_verified", false)) ||
                (collegeVal is JSONObject && collegeVal.optBoolean("verified", false)) ||
                (collegeVal is JSONObject && collegeVal.optString("status").equals("verified", ignoreCase = true)) ||
                (collegeVal is JSONObject && collegeVal.optString("verification_status").equals("verified", ignoreCase = true)) ||
                (collegeVal is JSONObject && collegeVal.optInt("is_verified", 0) == 1)

            // Parse gender
            val genderVal = userObj.optString("gender").takeIf { !it.isNullOrBlank() && !it.equals("null", ignoreCase = true) }

            // Parse college email
            val collegeEmailVal = userObj.optString("college_email").takeIf { !it.isNullOrBlank() && !it.equals("null", ignoreCase = true) }
                ?: if (collegeVal is JSONObject) {
                    // The college email falls back to the college object only when there is no
                    // usable top-level college_email and the college value is an object. In that
                    // case its email key is tried before its college_email key.
                    collegeVal.optString("email").takeIf { !it.isNullOrBlank() && !it.equals("null", ignoreCase = true) }
                        ?: collegeVal.optString("college_email").takeIf { !it.isNullOrBlank() && !it.equals("null", ignoreCase = true) }
                } else null

            // Parse email verification, profile completion and discoverability flags. A flag is a
            // boolean or 0/1; an absent key counts as true, and a present false or 0 wins.
            fun flag(key: String) = userObj.optBoolean(key, userObj.optInt(key, 1) == 1)
            // flag falls back to optInt, with a default of 1, when the value is not a boolean. So
            // "is_email_verified":0 yields false, and an absent key yields true. Both keys must
            // pass for the email to count as verified.
            val isEmailVerifiedVal = flag("is_email_verified") &&
                flag("email_verified")

            // Any one of the three completion keys being false or 0 marks the profile as
            // incomplete.
            val isProfileCompletedVal = flag("is_profile_completed") &&
                flag("profile_completed") &&
                flag("is_completed")

            // Unlike the flags above, the first discoverability key that exists decides on its
            // own, without being ANDed with the other. For example,
            // {"is_discoverable":1,"discoverable":false} gives true.
            val isDiscoverableVal = if (userObj.has("is_discoverable")) {
                flag("is_discoverable")
            } else if (userObj.has("discoverable")) {
                flag("discoverable")
            } else {
                true // Default to true if flag is missing
            }

            // Parse verification status
            val verificationStatusVal = userObj.optString("verification_status").takeIf { !it.isNullOrBlank() && !it.equals("null", ignoreCase = true) }
                ?: userObj.optString("status").takeIf { !it.isNullOrBlank() && !it.equals("null", ignoreCase = true) }

            // The id comes from id, or from user_id when id is missing, zero or negative, because
            // optLong returns 0 for an absent key. So {"user_id":9} gives 9, and with neither key
            // the id is null. Name, username, email, bio and the profile photo (profile_photo,
            // then avatar, then photo) get the same blank and "null" filtering as every other
            // field.
            return User(
                id = userObj.optLong("id").takeIf { it > 0 } ?: userObj.optLong("user_id").takeIf { it > 0 },
                name = userObj.optString("name").takeIf { !it.isNullOrBlank() && !it.equals("null", ignoreCase = true) },
                username = userObj.optString("username").takeIf { !it.isNullOrBlank() && !it.equals("null", ignoreCase = true) },
                email = userObj.optString("email").takeIf { !it.isNullOrBlank() && !it.equals("null", ignoreCase = true) },
                collegeEmail = collegeEmailVal,
                college = resolvedCollege,
                collegeShortName = resolvedShort,
                course = courseVal,
                academicYear = yearVal,
                gender = genderVal,
                profilePhoto = userObj.optString("profile_photo").takeIf { !it.isNullOrBlank() && !it.equals("null", ignoreCase = true) }
                    ?: userObj.optString("avatar").takeIf { !it.isNullOrBlank() && !it.equals("null", ignoreCase = true) }
                    ?: userObj.optString("photo").takeIf { !it.isNullOrBlank() && !it.equals("null", ignoreCase = true) },
                bio = userObj.optString("bio").takeIf { !it.isNullOrBlank() && !it.equals("null", ignoreCase = true) },
                isCollegeVerified = isCollegeVerifiedVal,
                interests = interestsList,
                photos = photosList,
                galleryPhotos = galleryList,
                postsCount = postsCountVal,
                followersCount = followersCountVal,
                followingCount = followingCountVal,
                isEmailVerified = isEmailVerifiedVal,
                isProfileCompleted = isProfileCompletedVal,
                isDiscoverable = isDiscoverableVal,
                verificationStatus = verificationStatusVal
            )
        }
    }
}
