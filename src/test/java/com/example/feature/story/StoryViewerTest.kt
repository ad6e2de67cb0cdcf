/*
 * Tests the story viewer as Home opens it, using the stub backend and Robolectric's main looper.
 * Home and the viewer are composed behind a remembered flag. Opening a story fills
 * StorySessionState and sets the flag, and the viewer reads its groups and start indices from that
 * shared state. Closing clears the state and returns to Home. The stories timer runs on the main
 * looper, so elapse moves its clock on to test pausing and auto-advance. The stub's world is read
 * or written directly to check views, likes and deletes, and its hold latch delays a reply to test
 * an out-of-order response.
 */
package com.example.feature.story

import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.core.security.SecureTokenStorage
import com.example.feature.home.HomeFeedViewModel
import com.example.feature.home.HomeScreen
import com.example.stub.StubBackend
import com.example.testing.eventually
import com.example.testing.seedTextStory
import com.example.testing.waitFor
import com.example.ui.theme.CrushTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CountDownLatch

@RunWith(AndroidJUnit4::class)
class StoryViewerTest {

    @get:Rule
    val compose = createComposeRule()

    /**
     * One stub per test instance, cleared in users() before both accounts are created.
     */
    private val stub = StubBackend.start()
    private var alice = 0L
    private var bob = 0L
    /**
     * Assigned during composition so tests can poll Home's uiState for the signed-in user's own
     * story.
     */
    private lateinit var feed: HomeFeedViewModel

    /**
     * No one is signed in here; each test signs in either the story's author or the viewer.
     */
    @Before
    fun users() {
        stub.reset()
        alice = stub.createUser("alice")
        bob = stub.createUser("bob")
    }

    /**
     * Saves the user's stub token, so the next composition loads data as that user.
     */
    private fun signIn(user: Long) =
        SecureTokenStorage.getInstance(ApplicationProvider.getApplicationContext()).saveToken(stub.signIn(user))

    /** The stories timer runs on the main looper: move its clock on. */
    private fun elapse(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Home, and the viewer once Home opens it, hosted as the graph hosts them. */
    private fun showHomeAndViewer() = compose.setContent {
        CrushTheme {
            // Swaps Home and the viewer without a navigation graph; remember keeps the choice
            // across recompositions.
            var viewer by remember { mutableStateOf(false) }
            feed = viewModel()
            if (!viewer) {
                HomeScreen(
                    user = null, homeReselectTrigger = 0L, onRefreshBadges = {}, onNavigateToMessages = {},
                    onNavigateToNotifications = {}, onNavigateToCreatePost = {}, onNavigateToCreateStory = {},
                    onNavigateToStoryViewer = { viewer = true }, onNavigateToProfile = {}, onViewPhoto = { _, _, _ -> },
                    notificationUnreadCount = 0, messageUnreadCount = 0, viewModel = feed
                )
            } else {
                // Home fills StorySessionState before calling onNavigateToStoryViewer, so these
                // values are set by the time the viewer is composed.
                StoryViewerScreen(
                    groups = StorySessionState.activeGroups,
                    initialGroupIndex = StorySessionState.initialGroupIndex,
                    initialStoryIndex = StorySessionState.initialStoryIndex,
                    onClose = { StorySessionState.close(); viewer = false },
                    onProfileClick = {},
                    onRefresh = { StorySessionState.refreshTrigger++ }
                )
            }
        }
    }

    // J23 (viewer): tray → viewer, marked viewed, tap next / previous, like, hold to pause,
    // auto-advance, and the viewer closes after the last story.
    @Test
    fun viewerPlaysTapsLikesPausesAndAdvances() {
        // The first story's id is kept so its views and likes can be read from the stub.
        val first = stub.seedTextStory(alice, "Hello from Alice")
        stub.seedTextStory(alice, "Second story")
        signIn(bob)
        showHomeAndViewer()
        // The name can also appear outside the stories tray, so the matcher is limited to the
        // tray's descendants.
        compose.waitFor(hasText("Alice") and hasAnyAncestor(hasTestTag("stories_tray")))
        compose.onNode(hasText("Alice") and hasAnyAncestor(hasTestTag("stories_tray"))).performClick()
        compose.waitFor(hasText("Hello from Alice"))
        // Opening a story must record bob as a viewer on the backend.
        compose.eventually { stub.world.stories.getValue(first).views.containsKey(bob) }

        compose.onNodeWithTag("story_next").performClick()
        compose.waitFor(hasText("Second story"))
        compose.onNodeWithTag("story_previous").performClick()
        compose.waitFor(hasText("Hello from Alice"))
        compose.onNodeWithContentDescription("Like story").performClick()
        compose.eventually { stub.world.stories.getValue(first).likes.containsKey(bob) }

        // A press with no release holds the story paused.
        compose.onNodeWithTag("story_next").performTouchInput { down(center) }
        // Seven seconds pass while held, and the first story is still shown afterwards.
        elapse(7)
        compose.onNodeWithText("Hello from Alice").assertExists()
        compose.onNodeWithTag("story_next").performTouchInput { up() }
        // After release, the test expects the first story to finish within 6 seconds; another 6
        // seconds ends the last story, and the viewer closes back to Home.
        elapse(6)
        compose.waitFor(hasText("Second story"))
        elapse(6)
        compose.waitFor(hasTestTag("home_screen"))
    }

    // J23 (owner): the own story shows its viewers and likers, and can be deleted; the tray reloads.
    @Test
    fun ownerSeesViewersAndDeletes() {
        val story = stub.seedTextStory(alice, "My own story")
        // Views and likes are written straight into the stub, so the owner's counts start at one
        // each.
        stub.world.stories.getValue(story).views[bob] = stub.now()
        stub.world.stories.getValue(story).likes[bob] = stub.now()
        signIn(alice)
        showHomeAndViewer()
        // The Your story entry is shown only once Home has loaded the user's own story.
        compose.eventually { feed.uiState.value.myStory != null }
        compose.onNodeWithText("Your story").performClick()
        compose.waitFor(hasText("My own story"))
        // The single view written above gives the 1 views label, which opens the engagement sheet.
        compose.waitFor(hasText("1 views"))
        compose.onNodeWithText("1 views").performClick()
        compose.waitFor(hasText("Likes (1)"))
        // bob appears twice in the sheet, once among viewers and once among likers.
        assertEquals(2, compose.onAllNodes(hasText("Bob") and hasAnyAncestor(hasTestTag("story_engagement_sheet"))).fetchSemanticsNodes().size)
        Espresso.pressBack()
        // Back must dismiss the sheet before the delete button can be reached.
        compose.eventually { compose.onAllNodes(hasTestTag("story_engagement_sheet")).fetchSemanticsNodes().isEmpty() }

        compose.onNodeWithContentDescription("Delete story").performClick()
        // Deleting asks for confirmation, and this tap confirms it.
        compose.onNodeWithText("Delete").performClick()
        compose.waitFor(hasTestTag("home_screen"))
        // The story must be gone from the backend, and Home's state must drop it after the reload.
        assertFalse(story in stub.world.stories)
        compose.eventually { feed.uiState.value.myStory == null }
    }

    // A like whose reply comes after moving to the next story leaves that story's like alone.
    @Test
    fun aLateLikeReplyStaysOffTheNextStory() {
        stub.seedTextStory(alice, "Hello from Alice")
        stub.seedTextStory(alice, "Second story")
        signIn(bob)
        showHomeAndViewer()
        compose.waitFor(hasText("Alice") and hasAnyAncestor(hasTestTag("stories_tray")))
        compose.onNode(hasText("Alice") and hasAnyAncestor(hasTestTag("stories_tray"))).performClick()
        compose.waitFor(hasText("Hello from Alice"))

        // While the stub holds the like endpoint, its reply waits on this latch until countDown.
        val gate = CountDownLatch(1)
        stub.hold = "stories/like.php" to gate
        compose.onNodeWithContentDescription("Like story").performClick()
        // Moving on before the reply arrives is what makes the reply late.
        compose.onNodeWithTag("story_next").performClick()
        compose.waitFor(hasText("Second story"))
        gate.countDown()
        // The like button is expected to be enabled again only once the held request has finished,
        // whichever label it then shows.
        compose.waitFor(isEnabled() and (hasContentDescription("Like story") or hasContentDescription("Unlike story")))
        // The second story must still show as not liked, so the first story's reply was not
        // applied to it.
        compose.onNodeWithContentDescription("Like story").assertExists()
    }

    // Deleting one of two own stories plays the other on: the dialog's pause does not outlast it.
    @Test
    fun afterADeleteTheNextOwnStoryPlaysOn() {
        stub.seedTextStory(alice, "First of mine")
        stub.seedTextStory(alice, "Second of mine")
        signIn(alice)
        showHomeAndViewer()
        compose.eventually { feed.uiState.value.myStory != null }
        compose.onNodeWithText("Your story").performClick()
        compose.waitFor(hasText("First of mine"))

        compose.onNodeWithContentDescription("Delete story").performClick()
        compose.onNodeWithText("Delete").performClick()
        // After the delete, the viewer moves to the remaining own story.
        compose.waitFor(hasText("Second of mine"))
        // Ten seconds of looper time must run that story out and close the viewer, which shows the
        // delete dialog's pause has been released.
        elapse(10)
        compose.waitFor(hasTestTag("home_screen"))
    }
}
