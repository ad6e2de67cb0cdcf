/*
 * Request body carrying one required college id, with a Moshi adapter.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SelectCollegeRequest(
    val college_id: Long
)
