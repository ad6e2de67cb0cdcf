/*
 * Polling helpers on the Compose test rule: each check reruns until its condition holds, and the
 * test fails after 30 000 ms. eventually and waitFor only idle before checking, while the
 * frame-by-frame pair also sleeps and steps the main clock one frame, for state posted from worker
 * threads. inFeed scrolls the lazy feed to the item, then scrolls the node itself into view.
 */
package com.example.testing

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode

/** Compose's waitUntil does not run the main looper by itself: idle it before each check. */
fun ComposeContentTestRule.eventually(condition: () -> Boolean) = waitUntil(30_000) { waitForIdle(); condition() }

/** Asks for the nodes afresh on every check (a node collection keeps the ids of its first fetch). */
fun ComposeContentTestRule.waitFor(matcher: SemanticsMatcher) = eventually { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

/**
 * Each check leaves the worker threads time to post their results, then runs a frame and idles the
 * main looper, so state set from those results reaches the screen.
 */
fun ComposeContentTestRule.eventuallyFrameByFrame(condition: () -> Boolean) = waitUntil(30_000) {
    Thread.sleep(10)
    // Steps the test clock one frame so the recomposition that posted state triggers runs before
    // the looper idles and the condition is read.
    mainClock.advanceTimeByFrame()
    waitForIdle()
    condition()
}

/** As waitFor, checking frame by frame. */
fun ComposeContentTestRule.waitFrameByFrameFor(matcher: SemanticsMatcher) =
    eventuallyFrameByFrame { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

/** The feed composes only what is near the screen: bring the item in, then the node into view. */
fun ComposeContentTestRule.inFeed(matcher: SemanticsMatcher) =
    onNodeWithTag("home_feed_list").performScrollToNode(matcher).let { onNode(matcher).performScrollTo() }
