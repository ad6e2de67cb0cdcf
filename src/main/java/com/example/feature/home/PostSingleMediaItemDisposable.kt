/*
 * Disposal handle for a composable effect that holds a lifecycle observer and a shared VideoView
 * reference; dispose detaches the observer, stops playback on any held view, then clears the
 * shared reference.
 */
package com.example.feature.home

import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class PostSingleMediaItemDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val videoViewRef: MutableState<VideoView?>
) : DisposableEffectResult {

    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // The catch keeps a stopPlayback failure from skipping the reference reset below.
        try {
            videoViewRef.value?.stopPlayback()
        } catch (e: Exception) {
            // Failures while stopping playback are ignored
        }
        videoViewRef.value = null
    }
}
