/*
 * Runs the photo viewer as a Compose UI test against a stub backend, with a fresh signed-in
 * session set up before each test. In the first test, a remembered boolean picks between Home and
 * the viewer. Home's photo callback fills PhotoViewerSessionState and sets the flag. The viewer,
 * composed without arguments, reads that shared session. Its close callback clears the session and
 * flips back to Home. The second test hands a photo list straight to the viewer to check duplicate
 * removal and the start position.
 */
package com.example.feature.profile.viewer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.core.security.SecureTokenStorage
import com.example.feature.home.HomeScreen
import com.example.stub.StubBackend
import com.example.testing.eventually
import com.example.testing.seedPost
import com.example.testing.waitFor
import com.example.ui.theme.CrushTheme
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PhotoViewerTest {

    @get:Rule
    val compose = createComposeRule()

    private val stub = StubBackend.start()
    private var alice = 0L

    @Before
    fun signIn() {
        // Clearing first keeps users, posts and ids from earlier tests out of this one.
        stub.reset()
        // alice only authors content, while the token saved below belongs to a second user, so the
        // feed is seen by someone other than the author.
        alice = stub.createUser("alice")
        SecureTokenStorage.getInstance(ApplicationProvider.getApplicationContext())
            .saveToken(stub.signIn(stub.createUser("bob")))
    }

    // J22: a post's photo opens the viewer the way the graph does (session, then the photo_viewer
    // screen); swipe to the next photo, double-tap zoom, close clears the session.
    @Test
    fun postPhotoOpensViewerThatSwipesZoomsAndCloses() {
        // Two photos are what make the viewer's counter read 1/2 and then 2/2.
        stub.seedPost(alice, "Two photos", photos = 2)
        compose.setContent {
            CrushTheme {
                // remember keeps the flag across recompositions, and flipping it swaps which
                // screen is composed.
                var viewer by remember { mutableStateOf(false) }
                if (!viewer) {
                    HomeScreen(
                        user = null, homeReselectTrigger = 0L, onRefreshBadges = {}, onNavigateToMessages = {},
                        onNavigateToNotifications = {}, onNavigateToCreatePost = {}, onNavigateToCreateStory = {},
                        onNavigateToStoryViewer = {}, onNavigateToProfile = {},
                        onViewPhoto = { photos, index, title ->
                            PhotoViewerSessionState.open(photos, index, title)
                            viewer = true
                        },
                        notificationUnreadCount = 0, messageUnreadCount = 0
                    )
                } else {
                    // No photos are passed here, so the viewer shows whatever
                    // PhotoViewerSessionState.open stored when Home's callback ran.
                    FullscreenPhotoViewerScreen(onClose = {
                        PhotoViewerSessionState.close()
                        viewer = false
                    })
                }
            }
        }
        compose.waitFor(hasText("Two photos"))
        // Each photo of the post can carry the same description, so the first match is the one
        // tapped.
        compose.onAllNodes(hasContentDescription("Post photo")).onFirst().performClick()
        compose.waitFor(hasText("1/2"))
        // The name appears because Home passes the author as the title to open.
        compose.onNodeWithText("Alice").assertExists()

        // A left swipe pages forward, from photo 1 of 2 to photo 2.
        compose.onAllNodesWithTag("zoomable_photo").onFirst().performTouchInput { swipeLeft() }
        compose.waitFor(hasText("2/2"))
        // Nothing is asserted after the double tap; the zoom only has to leave the close button
        // working.
        compose.onAllNodesWithTag("zoomable_photo").onFirst().performTouchInput { doubleClick() }

        compose.onNodeWithContentDescription("Close viewer").performClick()
        compose.waitFor(hasText("Two photos"))
        // Closing must reset the shared session, or a later viewer would reopen on stale photos.
        assertNull(PhotoViewerSessionState.currentData.value)
    }

    // A URL given twice (the avatar again in the gallery) is shown once, and the viewer opens on
    // the photo that was tapped.
    @Test
    fun repeatedPhotoIsShownOnce() {
        // The list holds a.png twice and initialIndex 2 points at the repeat, so deduplication
        // leaves [a.png, b.png] and the tapped a.png maps to position 1 of 2; one swipe left then
        // reaches b.png as 2/2.
        compose.setContent { CrushTheme { FullscreenPhotoViewerScreen(photos = listOf("a.png", "b.png", "a.png"), initialIndex = 2) } }
        compose.waitFor(hasText("1/2"))
        compose.onAllNodesWithTag("zoomable_photo").onFirst().performTouchInput { swipeLeft() }
        compose.waitFor(hasText("2/2"))
    }
}
