/*
 * Checks reporting another user's post and deleting one's own, both reached from the options menu
 * of a home feed card while signed in as bob. HomeScreen gets no viewModel argument here, so the
 * screen supplies its own. Results are checked both on screen and in stub.world, which holds the
 * backend's stored reports and posts.
 */
package com.example.feature.home

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.core.security.SecureTokenStorage
import com.example.stub.StubBackend
import com.example.testing.seedPost
import com.example.ui.theme.CrushTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import com.example.testing.eventually
import com.example.testing.inFeed
import com.example.testing.waitFor
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PostModerationTest {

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
     * Matches the options button inside one card only, since every card has a button with the same
     * description.
     */
    private fun optionsOf(post: Long) = hasContentDescription("Post options") and hasAnyAncestor(hasTestTag("post_card_$post"))

    // J20 + J21: report someone else's post (a second report gets the server's "already reported"
    // answer), delete an own post.
    @Test
    fun reportOthersPostAndDeleteOwnPost() {
        val hers = stub.seedPost(alice, "Alice's post")
        val mine = stub.seedPost(bob, "Bob's post")
        compose.setContent {
            CrushTheme {
                HomeScreen(
                    user = null, homeReselectTrigger = 0L, onRefreshBadges = {}, onNavigateToMessages = {},
                    onNavigateToNotifications = {}, onNavigateToCreatePost = {}, onNavigateToCreateStory = {},
                    onNavigateToStoryViewer = {}, onNavigateToProfile = {}, onViewPhoto = { _, _, _ -> },
                    notificationUnreadCount = 0, messageUnreadCount = 0
                )
            }
        }
        compose.waitFor(hasText("Bob's post"))

        // The same report flow runs twice; each pass waits until no "Report post" node remains
        // before the next pass opens the menu again.
        repeat(2) {
            compose.inFeed(optionsOf(hers)).performClick()
            compose.onNodeWithText("Report").performClick()
            compose.onNodeWithText("Spam").performClick()
            compose.onNodeWithText("Submit").performClick()
            compose.eventually { compose.onAllNodes(hasText("Report post")).fetchSemanticsNodes().isEmpty() }
        }
        // Only the second submission gets this answer, and stub.world keeps a single spam report
        // for the post, so the repeat was refused and not stored.
        compose.waitFor(hasText("You have already reported this post."))
        assertEquals(1, stub.world.reports.count { it.targetType == "post" && it.targetId == hers && it.reason == "spam" })

        compose.inFeed(optionsOf(mine)).performClick()
        // "Delete" is clicked twice: first the menu item, then the confirm button of the "Delete
        // post?" dialog checked in between.
        compose.onNodeWithText("Delete").performClick()
        compose.onNodeWithText("Delete post?").assertExists()
        compose.onNodeWithText("Delete").performClick()
        // The card leaving the screen and the id missing from stub.world.posts show that both the
        // client and the server dropped the post.
        compose.eventually { compose.onAllNodes(hasText("Bob's post")).fetchSemanticsNodes().isEmpty() }
        assertFalse(mine in stub.world.posts)
    }
}
