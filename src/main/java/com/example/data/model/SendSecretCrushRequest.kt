/*
 * Request body holding one user_id, written as JSON key user_id.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SendSecretCrushRequest(
    @Json(name = "user_id") val user_id: Long
)
