/*
 * Request body with one required Long field, serialized as user_id.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UnfollowUserRequest(
    val user_id: Long
)
