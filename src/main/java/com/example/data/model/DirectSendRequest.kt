/*
 * Moshi-serialized request body pairing a user_id with message text, under keys "user_id" and
 * "message".
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DirectSendRequest(
    @Json(name = "user_id") val user_id: Long,
    @Json(name = "message") val message: String
)
