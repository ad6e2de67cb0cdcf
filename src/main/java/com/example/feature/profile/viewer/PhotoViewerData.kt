/*
 * Holds the photo URLs, start index and captions for one viewer session.
 */
package com.example.feature.profile.viewer

data class PhotoViewerData(
    val photos: List<String> = emptyList(),
    val initialIndex: Int = 0,
    val title: String = "",
    val subtitle: String = ""
)
