/*
 * Moshi-serialized body with one field, written under the key "user_id".
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DirectMarkReadRequest(
    @Json(name = "user_id") val user_id: Long
)
