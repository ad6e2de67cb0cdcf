/*
 * Moshi request body holding a single comment_id Long.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeleteCommentRequest(
    val comment_id: Long
)
