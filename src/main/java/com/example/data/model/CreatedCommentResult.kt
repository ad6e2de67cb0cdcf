package com.example.data.model

/**
 * The username may be null, but the text may not.
 */
data class CreatedCommentResult(
    val text: String,
    val username: String?
)
