/*
 * Shows one highlight photo as a Compose image that loads its URL in the background, crossfades in
 * when loaded, and is cropped to fill all the space its parent gives it.
 */
package com.example.feature.profile.publicprofile

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import coil.request.ImageRequest

internal class HighlightPhoto(
    private val fullUrl: String?,
    private val context: Context,
    private val index: Int,
) {
    @Composable
    operator fun invoke() {
        // Nothing is shown for a missing or blank URL
        if (!fullUrl.isNullOrBlank()) {
            // The content description counts from one, so the photo at index 0 is labelled
            // Highlight Photo 1.
            ImageRequest.Builder(context).data(fullUrl)
                .crossfade(true).build().let { imageRequest ->
                    AsyncImage(
                        model = imageRequest,
                        contentDescription = ("Highlight Photo " + (index + 1)),
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
        }
    }
}
