/*
 * Request body for reporting a post; target_type defaults to "post" and description is optional.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ReportPostRequest(
    val target_type: String = "post",
    val post_id: Long,
    val reason: String,
    val description: String? = null
)
