/*
 * Tests the comment sheet of the home feed against the stub, with bob signed in and commenting on
 * posts alice owns. Seed comments are written straight into the stub's world, while bob's own
 * sends and deletes go through the screen. The post's comment count is read back from the stub's
 * list endpoint. showFeed hosts HomeScreen with no-op callbacks and captures its
 * HomeFeedViewModel, so the tests can inspect its state or call it directly. The last test holds
 * the stub's reply to the create endpoint, to show that two quick sends post only one comment.
 */
package com.example.feature.home

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.core.security.SecureTokenStorage
import com.example.stub.Comment
import com.example.stub.StubBackend
import com.example.testing.seedPost
import com.example.ui.theme.CrushTheme
import org.junit.Assert.assertEquals
import com.example.testing.eventually
import com.example.testing.inFeed
import com.example.testing.waitFor
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.util.concurrent.CountDownLatch

@RunWith(AndroidJUnit4::class)
class CommentsTest {

    @get:Rule
    val compose = createComposeRule()

    private val stub = StubBackend.start()
    /**
     * bob is the user signed in.
     */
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
     * Reads comments_count from the stub's list endpoint as bob.
     */
    private fun serverCount(post: Long) = stub.call(bob, "GET", "comments/list.php?post_id=$post").getInt("comments_count")

    /**
     * Appends a comment straight to the stub's world with a fresh id and the stub's time,
     * synchronized on the stub object and bypassing the endpoint.
     */
    private fun comment(post: Long, user: Long, text: String) = synchronized(stub) {
        stub.world.comments += Comment(stub.world.nextId(), post, user, text, stub.now())
    }

    /**
     * Assigned during composition in showFeed; tests read its state and call submitComment on it.
     */
    private lateinit var vm: HomeFeedViewModel

    private fun showFeed() =
        compose.setContent {
            CrushTheme {
                vm = viewModel()
                // Every navigation callback is a no-op; only the feed and its comment sheet are
                // exercised.
                HomeScreen(
                    user = null, homeReselectTrigger = 0L, onRefreshBadges = {}, onNavigateToMessages = {},
                    onNavigateToNotifications = {}, onNavigateToCreatePost = {}, onNavigateToCreateStory = {},
                    onNavigateToStoryViewer = {}, onNavigateToProfile = {}, onViewPhoto = { _, _, _ -> },
                    notificationUnreadCount = 0, messageUnreadCount = 0, viewModel = vm
                )
            }
        }

    /** Shows the feed, waits for the post's comment count and opens its sheet on a listed comment. */
    private fun openComments(countText: String, listedText: String) {
        showFeed()
        compose.waitFor(hasText(countText))
        // Clicks the post's comment button to open its sheet.
        compose.inFeed(hasContentDescription("Comment")).performClick()
        compose.waitFor(hasText(listedText))
    }

    // J19: open the comments, load the older page, an empty comment is not sent, delete the own
    // comment and add one; the post's comment count follows each change.
    @Test
    fun commentsOpenLoadMoreDeleteAndAdd() {
        val post = stub.seedPost(alice, "Talk to me")
        // 31 of alice's comments plus bob's one make 32, which matches the count text waited for.
        repeat(31) { comment(post, alice, "Comment $it") }
        comment(post, bob, "My old comment")
        openComments("View all 32 comments", "My old comment")

        // Sending with an empty input must post nothing, so the server count stays 32.
        compose.onNodeWithContentDescription("Send comment").performClick()
        compose.waitForIdle()
        assertEquals(32, serverCount(post))

        // Not all 32 comments are listed at first; the older ones arrive through Load more.
        compose.onNodeWithTag("comments_list").performScrollToNode(hasText("Load more comments"))
        compose.onNodeWithText("Load more comments").performClick()
        // The Load more row disappearing means no older page is left.
        compose.eventually { compose.onAllNodes(hasText("Load more comments")).fetchSemanticsNodes().isEmpty() }
        // Comment 0, the oldest, can be reached once the older page has loaded.
        compose.onNodeWithTag("comments_list").performScrollToNode(hasText("Comment 0"))

        compose.onNodeWithTag("comments_list").performScrollToNode(hasText("My old comment"))
        // onNodeWithContentDescription needs exactly one match, so bob's comment must be the only
        // one offering Delete.
        compose.onNodeWithContentDescription("Delete comment").performClick()
        compose.eventually { serverCount(post) == 31 }
        // The count text in the feed must follow the deletion.
        compose.waitFor(hasText("View all 31 comments"))

        compose.onNodeWithTag("comment_input").performTextInput("Nice one")
        compose.onNodeWithContentDescription("Send comment").performClick()
        compose.eventually { serverCount(post) == 32 }
        // runCatching retries the scroll until the new comment is listed, because scrolling to a
        // missing node throws.
        compose.eventually { runCatching { compose.onNodeWithTag("comments_list").performScrollToNode(hasText("Nice one")) }.isSuccess }
        compose.waitFor(hasText("View all 32 comments"))
    }

    // The new comment carries the server's id, so it deletes; another user's comment with the
    // same words stays listed.
    @Test
    fun justPostedCommentDeletesAndSameWordsOfOthersStay() {
        val post = stub.seedPost(alice, "Graduated!")
        comment(post, alice, "Congrats!")
        openComments("View 1 comment", "Congrats!")

        // The same words as alice's comment.
        compose.onNodeWithTag("comment_input").performTextInput("Congrats!")
        compose.onNodeWithContentDescription("Send comment").performClick()
        compose.eventually { serverCount(post) == 2 }
        // Both alice's original and bob's new comment show the text.
        compose.eventually { compose.onAllNodes(hasText("Congrats!")).fetchSemanticsNodes().size == 2 }

        // Again a single Delete node, which can only be bob's new comment.
        compose.onNodeWithContentDescription("Delete comment").performClick()
        compose.eventually { serverCount(post) == 1 }
        // Only alice's comment is left on the server, so the right one was deleted.
        assertEquals(listOf(alice), stub.world.comments.map { it.userId })
        compose.waitFor(hasText("Comment deleted."))
        // One Congrats! remains on screen: alice's.
        assertEquals(1, compose.onAllNodes(hasText("Congrats!")).fetchSemanticsNodes().size)
    }

    // Deleting a comment takes its own entry out of the post's preview, not the last one.
    @Test
    fun deletedCommentLeavesThePreview() {
        val post = stub.seedPost(alice, "Road trip")
        comment(post, bob, "First")
        comment(post, alice, "Second")
        // First is bob's comment, so Delete targets it, while alice's Second is the later one.
        openComments("View all 2 comments", "First")

        compose.onNodeWithContentDescription("Delete comment").performClick()
        compose.eventually { serverCount(post) == 1 }
        // The one post's preview must keep Second, the comment that remains.
        compose.eventually { vm.uiState.value.posts.single().commentPreview.map { it.text } == listOf("Second") }
    }

    // Two quick sends, the second before the first one's reply, post the comment once.
    @Test
    fun twoQuickSendsPostTheCommentOnce() {
        val post = stub.seedPost(alice, "Quick one")
        showFeed()
        compose.waitFor(hasText("Quick one"))

        // The first reply is held until both sends are made, so the second comes before it.
        val gate = CountDownLatch(1)
        // The pair names the endpoint to hold and the latch that releases it.
        stub.hold = "comments/create.php" to gate
        // Both sends run in one UI-thread block, so the second is made before the first can
        // return.
        compose.runOnUiThread { repeat(2) { vm.submitComment(post, "Twice") } }
        gate.countDown()
        // Waits until a comment has reached the server and no send is in flight for any post.
        compose.eventually { serverCount(post) >= 1 && vm.uiState.value.inFlightCommentPostIds.isEmpty() }
        // The extra half second and the idle wait give a late second request time to land before
        // counting.
        Thread.sleep(500)
        compose.waitForIdle()
        // The server and the feed must both count exactly one comment.
        assertEquals(1, serverCount(post))
        assertEquals(1, vm.uiState.value.posts.single().commentsCount)
    }
}
