/*
 * Request body carrying a single post id under the key post_id.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PostIdRequest(val post_id: Long)
