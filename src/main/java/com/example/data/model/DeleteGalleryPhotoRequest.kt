/*
 * Moshi request body holding one photo_id Long.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeleteGalleryPhotoRequest(
    @Json(name = "photo_id") val photo_id: Long
)
