/*
 * Request body with one required user_id, serialized under that key.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FollowUserRequest(
    val user_id: Long,
)
