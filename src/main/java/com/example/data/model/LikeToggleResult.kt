/*
 * Holds the outcome of a like toggle: success, liked state and count.
 */
package com.example.data.model

data class LikeToggleResult(
    val success: Boolean,
    val liked: Boolean,
    val likesCount: Int
)
