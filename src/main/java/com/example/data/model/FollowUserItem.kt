/*
 * Moshi maps each snake_case JSON key to one property of this user entry. Every property has a
 * default, so a missing key becomes zero, an empty string, null or false.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FollowUserItem(
    @Json(name = "id") val id: Long = 0L,
    @Json(name = "name") val name: String = "",
    @Json(name = "username") val username: String = "",
    @Json(name = "profile_photo") val profilePhoto: String? = null,
    @Json(name = "college") val college: String? = null,
    @Json(name = "course") val course: String? = null,
    @Json(name = "academic_year") val academicYear: Int? = null,
    @Json(name = "is_following") val isFollowing: Boolean = false,
    @Json(name = "is_college_verified") val isCollegeVerified: Boolean = false,
)
