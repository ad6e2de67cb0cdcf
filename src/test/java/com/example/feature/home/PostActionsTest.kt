/*
 * Checks liking by button and by double tap, the likers sheet, saving and unsaving, and the
 * rollback of a refused like on the home feed. The user is bob, viewing posts by alice. Every test
 * renders HomeScreen through showHome with the one view model held in feed, so the test can watch
 * its in-flight sets. After each tap the test polls the stub backend as bob until the server
 * agrees. It then calls settled() before the next toggle, because a tap made while one is still in
 * flight would be ignored.
 */
package com.example.feature.home

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.core.security.SecureTokenStorage
import com.example.stub.StubBackend
import com.example.testing.seedPost
import com.example.ui.theme.CrushTheme
import org.json.JSONObject
import com.example.testing.eventually
import com.example.testing.inFeed
import com.example.testing.waitFor
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PostActionsTest {

    @get:Rule
    val compose = createComposeRule()

    private val stub = StubBackend.start()
    private var alice = 0L
    private var bob = 0L

    @Before
    fun signIn() {
        stub.reset()
        alice = stub.createUser("alice")
        bob = stub.createUser("bob")
        SecureTokenStorage.getInstance(ApplicationProvider.getApplicationContext()).saveToken(stub.signIn(bob))
    }

    /**
     * Limits a matcher to nodes under the card tagged post_card_<id>, so equal buttons such as
     * Like on two visible posts are told apart.
     */
    private fun inPost(id: Long, matcher: SemanticsMatcher) = matcher and hasAnyAncestor(hasTestTag("post_card_$id"))

    /**
     * Built lazily on first use in showHome; settled() reads this same instance, so both see the
     * state the screen renders.
     */
    private val feed by lazy { HomeFeedViewModel(ApplicationProvider.getApplicationContext()) }

    /** A toggle tapped while the previous one is still in flight is ignored: wait for the answer. */
    private fun settled() = compose.eventually { feed.uiState.value.let { it.inFlightLikePostIds.isEmpty() && it.inFlightSavePostIds.isEmpty() } }

    private fun showHome() = compose.setContent {
        CrushTheme {
            HomeScreen(
                user = null, homeReselectTrigger = 0L, onRefreshBadges = {}, onNavigateToMessages = {},
                onNavigateToNotifications = {}, onNavigateToCreatePost = {}, onNavigateToCreateStory = {},
                onNavigateToStoryViewer = {}, onNavigateToProfile = {}, onViewPhoto = { _, _, _ -> },
                notificationUnreadCount = 0, messageUnreadCount = 0, viewModel = feed
            )
        }
    }

    /**
     * Returns the backend's likes answer for one post as seen by bob; the tests read liked_by_me
     * and likes_count from it.
     */
    private fun likesOf(post: Long) = stub.call(bob, "GET", "likes/list.php?post_id=$post")

    private fun savedIds(): List<Long> {
        // Maps the saved list to post ids in the order of the JSON array, so it can be compared
        // with a list directly.
        val posts = stub.call(bob, "GET", "saved/list.php").getJSONArray("posts")
        return (0 until posts.length()).map { posts.getJSONObject(it).getLong("id") }
    }

    // J17 + J18: like with the button and with a double tap on the photo, see who liked, save and unsave.
    @Test
    fun likeDoubleTapLikersAndSave() {
        val first = stub.seedPost(alice, "First post")
        val second = stub.seedPost(alice, "Second post")
        showHome()
        compose.waitFor(hasText("Second post"))

        compose.inFeed(inPost(second, hasContentDescription("Like"))).performClick()
        // The server is checked first, then settled() waits for the view model to clear its
        // in-flight ids, so the "1 like" label found next reflects the answered toggle.
        compose.eventually { likesOf(second).getBoolean("liked_by_me") }
        settled()
        compose.inFeed(inPost(second, hasText("1 like"))).performClick()
        // Tapping the like count opens the sheet tagged likes_sheet, where bob's own like is
        // listed as "You".
        compose.waitFor(hasText("You") and hasAnyAncestor(hasTestTag("likes_sheet")))
        compose.onNode(hasContentDescription("Close") and hasAnyAncestor(hasTestTag("likes_sheet"))).performClick()

        // A double tap on the first post's photo likes it; likes_count reaching 1 shows the like
        // reached the server.
        compose.inFeed(inPost(first, hasContentDescription("Post photo"))).performTouchInput { doubleClick() }
        compose.eventually { likesOf(first).getInt("likes_count") == 1 }
        settled()

        // Save, then Unsave: the button's description switches once settled, and the server's
        // saved list goes from just this post to empty.
        compose.inFeed(inPost(first, hasContentDescription("Save"))).performClick()
        compose.eventually { savedIds() == listOf(first) }
        settled()
        compose.inFeed(inPost(first, hasContentDescription("Unsave"))).performClick()
        compose.eventually { savedIds().isEmpty() }
    }

    // A like the server refuses (the post was deleted meanwhile) is rolled back and explained.
    @Test
    fun refusedLikeIsRolledBack() {
        val post = stub.seedPost(alice, "Soon gone")
        showHome()
        compose.waitFor(hasText("Soon gone"))
        // Alice deletes the post on the server after the feed has shown it, so bob still sees a
        // Like button for a post the server no longer has.
        stub.call(alice, "POST", "posts/delete.php", JSONObject().put("post_id", post))

        compose.inFeed(inPost(post, hasContentDescription("Like"))).performClick()
        compose.waitFor(hasText("Post not found."))
        // The Like description and "0 likes" still showing after the error mean the optimistic
        // like was undone.
        compose.onNode(inPost(post, hasContentDescription("Like"))).assertExists()
        compose.onNodeWithText("0 likes").assertExists()
    }
}
