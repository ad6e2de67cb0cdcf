/*
 * Hosts PublicProfileScreen as the navigation graph does, against the StubBackend, with bob signed
 * in. The activity-backed rule gives access to compose.activity for the token store and for
 * Robolectric's record of started intents. open() composes the screen with callbacks that store
 * their arguments in story, album and messaged, and waits until the profile and its posts have
 * loaded. The tests then cover the header, story, photos and share; the post detail actions;
 * blocking and reporting; and switching userId between a followers-only profile and the viewer's
 * own.
 */
package com.example.feature.profile.publicprofile

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.core.security.SecureTokenStorage
import com.example.data.model.StoryUserGroup
import com.example.stub.StubBackend
import com.example.testing.TINY_PNG
import com.example.testing.seedPost
import com.example.testing.seedTextStory
import com.example.ui.theme.CrushTheme
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PublicProfileScreenTest {

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Started when the instance is built and reset in signIn.
     */
    private val stub = StubBackend.start()

    // Results reach the view models through the main looper, which only idling runs.
    private fun await(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }
    private var alice = 0L
    private var bob = 0L
    private lateinit var vm: PublicProfileViewModel
    /**
     * Arguments captured from the screen's callbacks. They stay null until the matching action
     * fires.
     */
    private var story: StoryUserGroup? = null
    private var album: Triple<List<String>, Int, String>? = null
    private var messaged: Triple<Long, String, String>? = null

    @Before
    fun signIn() {
        stub.reset()
        alice = stub.createUser("alice")
        bob = stub.createUser("bob")
        // The token is saved through the activity's context before any screen is composed.
        SecureTokenStorage.getInstance(compose.activity).saveToken(stub.signIn(bob))
    }

    // Hosts the screen as the navigation graph does, on the given user's profile.
    private fun open(userId: Long) {
        compose.setContent {
            CrushTheme {
                vm = viewModel()
                PublicProfileScreen(
                    userId = userId,
                    onBack = {},
                    onRequestAnonymousMatch = { id, name, username -> messaged = Triple(id, name, username) },
                    onOpenAlbum = { photos, index, title -> album = Triple(photos, index, title) },
                    onOpenStory = { story = it },
                    viewModel = vm
                )
            }
        }
        // Posts must also have loaded, since the tests scroll straight to a post's node.
        await { vm.uiState.value.profile?.id == userId && !vm.uiState.value.isPostsLoading }
    }

    private fun waitFor(matcher: SemanticsMatcher) = await { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Opens the top-bar overflow and clicks the item with the given text.
     */
    private fun openMenuItem(text: String) {
        compose.onNodeWithTag("public_profile_topbar_more_button").performClick()
        compose.onNodeWithText(text).performClick()
    }

    // J34: header and stats, the story ring opens the story, the photos tab opens the gallery,
    // Message hands over the user, and the menu shares the profile.
    @Test
    fun showsAnotherUsersProfileWithStoryPhotosAndShare() {
        val post = stub.seedPost(alice, "Beach day")
        stub.seedTextStory(alice, "Hello")
        synchronized(stub) {
            // The gallery photo is added to the stub world directly, under the stub's lock, with
            // its media stored through storeMedia.
            stub.world.photos += com.example.stub.Photo(stub.world.nextId(), alice, stub.storeMedia("gallery", "image/png", TINY_PNG))
        }
        open(alice)
        // The story group loads separately from the profile, so it is awaited before the avatar is
        // clicked.
        await { vm.uiState.value.userStoryGroup != null }
        compose.onNodeWithTag("public_profile_followers_stat").assertExists()
        compose.onNodeWithTag("public_profile_avatar").performClick()
        // The avatar opens alice's story group.
        assertEquals(alice, story?.userId)

        compose.onNodeWithTag("public_profile_message_button").performClick()
        // Message hands over alice's id, display name and username.
        assertEquals(Triple(alice, "Alice", "alice"), messaged)

        val list = compose.onNodeWithTag("public_profile_list")
        list.performScrollToNode(hasTestTag("public_profile_post_$post"))
        // The list is scrolled to the post first and then to the tab label, where 1 counts the
        // single seeded gallery photo.
        list.performScrollToNode(hasText("Photos (1)"))
        compose.onNodeWithText("Photos (1)").performClick()
        list.performScrollToNode(hasTestTag("public_profile_photo_0"))
        compose.onNodeWithTag("public_profile_photo_0").performClick()
        // The first photo opens the album at index 0, titled from the display name.
        assertEquals(0, album?.second)
        assertEquals("Alice's Gallery", album?.third)

        openMenuItem("Share Profile")
        // Sharing starts a chooser intent, which Robolectric's shadow records as the next started
        // activity.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(compose.activity).nextStartedActivity.action)
    }

    // J36: the post detail likes, saves, comments on and reports another user's post.
    @Test
    fun postDetailLikesSavesCommentsAndReports() {
        val post = stub.seedPost(alice, "Beach day")
        open(alice)
        compose.onNodeWithTag("public_profile_list").performScrollToNode(hasTestTag("public_profile_post_$post"))
        compose.onNodeWithTag("public_profile_post_$post").performClick()
        compose.onNodeWithContentDescription("Like").performScrollTo().performClick()
        compose.onNodeWithContentDescription("Save").performScrollTo().performClick()
        // Like and save are awaited together, until neither post id is still in flight.
        await { vm.uiState.value.inFlightLikePostIds.isEmpty() && vm.uiState.value.inFlightSavePostIds.isEmpty() }
        compose.onNodeWithContentDescription("Comment").performScrollTo().performClick()
        compose.onNodeWithTag("add_comment_input").performTextInput("Nice!")
        // "Post" is matched together with a click action, so the send button is chosen over other
        // text containing that word.
        compose.onNode(hasText("Post") and hasClickAction()).performClick()
        // The comment sheet is closed once activeCommentPost goes back to null.
        await { vm.uiState.value.activeCommentPost == null }
        compose.onNodeWithContentDescription("Post options").performScrollTo().performClick()
        compose.onNodeWithText("Report").performClick()
        compose.onNodeWithText("Spam").performClick()
        compose.onNodeWithText("Submit").performClick()
        await { vm.uiState.value.activeReportPost == null }
        val postJson = stub.call(bob, "GET", "posts/feed.php?user_id=$alice").getJSONArray("posts").getJSONObject(0)
        // The feed, read as bob, shows the like, the save and one comment. The report stores the
        // key "spam" for the Spam label.
        assertTrue(postJson.getBoolean("liked_by_me") && postJson.getBoolean("saved_by_me"))
        assertEquals(1, postJson.getInt("comments_count"))
        assertEquals("spam", stub.world.reports.single().reason)
    }

    // J37: blocking asks first and hides the profile behind Unblock; unblocking restores it; a
    // report goes out with the chosen reason.
    @Test
    fun blocksUnblocksAndReportsAUser() {
        open(alice)
        openMenuItem("Block @alice")
        // Blocking asks for confirmation before it takes effect.
        compose.onNodeWithTag("confirm_block_button").performClick()
        waitFor(hasTestTag("public_profile_unblock_button"))
        assertTrue((bob to alice) in stub.world.blocks)
        compose.onNodeWithTag("public_profile_unblock_button").performClick()
        // Unblocking clears the stub's blocks and brings the follow button back.
        waitFor(hasTestTag("public_profile_follow_button"))
        assertTrue(stub.world.blocks.isEmpty())

        openMenuItem("Report @alice")
        compose.onNodeWithText("Spam").performClick()
        // The form runs below the small test screen, so the button is pressed through its action.
        compose.onNodeWithText("Submit Report").performSemanticsAction(SemanticsActions.OnClick)
        await { !vm.uiState.value.showReportDialog }
        val report = stub.world.reports.single()
        // The report targets the user type with alice's id and the spam key.
        assertEquals(listOf("user", alice, "spam"), listOf(report.targetType, report.targetId, report.reason))
    }

    // A profile with Discover off opens for its followers only; the viewer's own id opens the own
    // variant with its Edit button, where deleting the viewer's post also lowers the Posts count.
    @Test
    fun discoverOffProfileOpensForFollowersOnly_ownIdShowsEditAndDeletes() {
        // alice's profile is hidden from Discover and bob follows her, so she opens for him only
        // as a follower.
        val own = stub.seedPost(bob, "Mine")
        stub.world.accounts.getValue(alice).discoverable = false
        stub.call(bob, "POST", "follow/follow.php", JSONObject().put("user_id", alice))
        // Held in compose state, so writing it recomposes the screen with a new userId on the same
        // view model.
        val shown = mutableLongStateOf(alice)
        compose.setContent { CrushTheme { vm = viewModel(); PublicProfileScreen(userId = shown.longValue, onBack = {}, viewModel = vm) } }
        await { vm.uiState.value.profile?.id == alice }
        shown.longValue = bob
        // With the viewer's own id, the Edit button shows.
        waitFor(hasTestTag("public_profile_edit_button"))
        await { !vm.uiState.value.isPostsLoading && vm.uiState.value.posts.isNotEmpty() }
        compose.onNodeWithTag("public_profile_list").performScrollToNode(hasTestTag("public_profile_post_$own"))
        compose.onNodeWithTag("public_profile_post_$own").performClick()
        compose.onNodeWithContentDescription("Post options").performScrollTo().performClick()
        // The first Delete is the menu item and the second confirms it.
        compose.onNodeWithText("Delete").performClick()
        compose.onNodeWithText("Delete").performClick()
        await { !vm.uiState.value.isDeletePostInFlight && vm.uiState.value.posts.isEmpty() }
        // The list is scrolled back to the header, so the Posts stat is on-screen when it is read.
        compose.onNodeWithTag("public_profile_list").performScrollToIndex(0)
        compose.onNodeWithTag("public_profile_posts_stat").assert(hasText("0"))
        assertEquals(0, stub.call(bob, "GET", "posts/feed.php?user_id=$bob").getJSONArray("posts").length())
        stub.call(bob, "POST", "follow/unfollow.php", JSONObject().put("user_id", alice))
        // Once bob unfollows, alice's followers-only profile gives the not-found message.
        shown.longValue = alice
        waitFor(hasText("Student profile not found."))
    }
}
