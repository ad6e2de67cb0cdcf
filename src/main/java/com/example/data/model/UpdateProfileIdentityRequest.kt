/*
 * Request body of two required strings sent under the keys name and username.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UpdateProfileIdentityRequest(
    @Json(name = "name") val name: String,
    @Json(name = "username") val username: String
)
