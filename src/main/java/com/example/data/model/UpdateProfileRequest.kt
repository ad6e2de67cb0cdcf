/*
 * Request body of three required strings and one Int, sent under the keys course, academic_year,
 * gender and bio.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UpdateProfileRequest(
    @Json(name = "course") val course: String,
    @Json(name = "academic_year") val academic_year: Int,
    @Json(name = "gender") val gender: String,
    @Json(name = "bio") val bio: String
)
