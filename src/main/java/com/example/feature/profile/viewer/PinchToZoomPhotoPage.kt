/*
 * Shows one image whose zoom and pan are applied by a graphics layer, so layout never changes. Two
 * pointerInput blocks share the scale and offset state. One detects double taps. The other reads
 * raw pointer events, so it can decide for each event whether to handle it or leave it to the
 * parent. The state and both gesture blocks are keyed on imageUrl, so a page given a new URL
 * starts at 1x; isListScrolling resets the current photo as well.
 */
package com.example.feature.profile.viewer

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import coil.compose.AsyncImage

/**
 * One photo of the viewer. Pinch zooms (1x to 5x) and a zoomed photo pans; a double tap toggles
 * between 1x and 2.5x. A one-finger drag at 1x is left to the pager, so swiping still changes
 * photos. The zoom resets while the list scrolls.
 */
@Composable
fun PinchToZoomPhotoPage(
    imageUrl: String,
    isListScrolling: Boolean,
    modifier: Modifier = Modifier
) {
    // Keyed on imageUrl, so a reused page showing a different photo does not inherit the previous
    // zoom.
    var scale by remember(imageUrl) { mutableFloatStateOf(1f) }
    var offset by remember(imageUrl) { mutableStateOf(Offset.Zero) }

    // The effect reruns whenever the flag changes, but only the change to true resets; becoming
    // false leaves the zoom as it is.
    LaunchedEffect(isListScrolling) {
        if (isListScrolling) {
            scale = 1f
            offset = Offset.Zero
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag("zoomable_photo")
            .pointerInput(imageUrl) {
                // Above 1x, by pinch or by tap, a double tap returns to 1x and recentres. At 1x it
                // jumps to 2.5x, and the offset is zero there because every path to 1x clears it.
                detectTapGestures(onDoubleTap = {
                    if (scale > 1f) {
                        scale = 1f
                        offset = Offset.Zero
                    } else {
                        scale = 2.5f
                    }
                })
            }
            .pointerInput(imageUrl) {
                awaitEachGesture {
                    // requireUnconsumed = false lets the gesture be tracked even when another
                    // handler has already consumed the down event.
                    awaitFirstDown(requireUnconsumed = false)
                    do {
                        val event = awaitPointerEvent()
                        // An event is handled only when two or more fingers are down or the photo
                        // is already zoomed. A single finger at 1x is left unconsumed, so the
                        // pager gets the swipe. Example: pinching from 2x with a zoom factor of 3
                        // gives 6, which is clamped to 5.
                        if (event.changes.size > 1 || scale > 1f) {
                            scale = (scale * event.calculateZoom()).coerceIn(1f, 5f)
                            // Panning counts only while zoomed. Pinching back down to 1x also
                            // recentres the image.
                            offset = if (scale > 1f) offset + event.calculatePan() else Offset.Zero
                            // Consuming the moved pointers stops the pager from scrolling at the
                            // same time as a zoom or pan.
                            event.changes.forEach { if (it.positionChanged()) it.consume() }
                        }
                    } while (event.changes.any { it.pressed })
                }
            },
        contentAlignment = Alignment.Center
    ) {
        AsyncImage(
            model = imageUrl,
            contentDescription = "Photo",
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // The layer scales around its centre at draw time, so the Fit sizing and the
                    // Box layout stay unchanged.
                    scaleX = scale
                    scaleY = scale
                    translationX = offset.x
                    translationY = offset.y
                }
        )
    }
}
