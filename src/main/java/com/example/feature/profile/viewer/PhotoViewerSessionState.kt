/*
 * Keeps the viewer's photo set in a single process-wide StateFlow. Code can store photos here and
 * FullscreenPhotoViewerScreen can read them when it gets no photos of its own. open filters and
 * clamps its input before publishing it, and openSingle routes one URL through open. clear and
 * close both reset the value to null.
 */
package com.example.feature.profile.viewer

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object PhotoViewerSessionState {
    private val _currentData = MutableStateFlow<PhotoViewerData?>(null)
    val currentData: StateFlow<PhotoViewerData?> = _currentData.asStateFlow()

    fun open(
        photos: List<String>,
        initialIndex: Int = 0,
        title: String = "",
        subtitle: String = ""
    ) {
        // Only blank URLs are removed here; duplicates stay and are dropped later by the viewer.
        val validPhotos = photos.filter { it.isNotBlank() }

        // With no usable URL, the earlier value stays published rather than being cleared.
        if (validPhotos.isEmpty()) {
            return
        }

        // The index is clamped against the filtered list, so 5 with two valid photos becomes 1,
        // and -2 becomes 0.
        val safeIndex = initialIndex.coerceIn(
            minimumValue = 0,
            maximumValue = validPhotos.lastIndex
        )

        _currentData.value = PhotoViewerData(
            photos = validPhotos,
            initialIndex = safeIndex,
            title = title,
            subtitle = subtitle
        )
    }

    fun openSingle(
        photoUrl: String?,
        title: String = "",
        subtitle: String = ""
    ) {
        // A null or blank URL leaves the current value unchanged.
        if (photoUrl.isNullOrBlank()) {
            return
        }

        open(
            photos = listOf(photoUrl),
            initialIndex = 0,
            title = title,
            subtitle = subtitle
        )
    }

    fun clear() {
        _currentData.value = null
    }

    /**
     * This has the same effect as clear.
     */
    fun close() {
        clear()
    }
}
