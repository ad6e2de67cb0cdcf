package com.example.data.model

import com.squareup.moshi.JsonClass

/**
 * The snake_case property name is used as the JSON key.
 */
@JsonClass(generateAdapter = true)
data class BlockUserRequest(
    val user_id: Long
)
