/*
 * Suspends for 800 milliseconds, then sets the given flag to false.
 */
package com.example.feature.home

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun hideHeartAfterDelay(showHeartAnimation: MutableState<Boolean>) {
    delay(800)
    showHeartAnimation.value = false
}
