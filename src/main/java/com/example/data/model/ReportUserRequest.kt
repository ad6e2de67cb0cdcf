/*
 * Request body for reporting a user; target_type defaults to "user" and description is optional.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ReportUserRequest(
    val target_type: String = "user",
    val user_id: Long,
    val reason: String,
    val description: String? = null
)
