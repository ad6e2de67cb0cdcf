/*
 * Request body holding the interest ids to save, with a Moshi adapter.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SaveInterestsRequest(
    val interest_ids: List<Long>
)
