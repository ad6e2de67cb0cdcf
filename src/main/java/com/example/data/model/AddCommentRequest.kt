/*
 * Request body carrying a post id and comment text, serialized by Moshi.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AddCommentRequest(
    val post_id: Long,
    val comment: String
)
