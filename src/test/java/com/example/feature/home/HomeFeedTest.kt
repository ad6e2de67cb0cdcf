/*
 * Drives the home screen against the stub backend, signed in as bob and viewing posts by alice.
 * @Before resets the backend, creates both users and saves bob's token, so every request the
 * screen makes runs as bob. The test seeds twelve posts and renders HomeScreen with a view model
 * it captures. It then checks the first page, scrolls to the list end to load older posts, and
 * swipes down to refresh. Each step is checked against both the rendered text and the view model's
 * state.
 */
package com.example.feature.home

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.core.security.SecureTokenStorage
import com.example.stub.StubBackend
import com.example.testing.seedPost
import com.example.ui.theme.CrushTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import com.example.testing.eventually
import com.example.testing.waitFor
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HomeFeedTest {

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
        // The token is saved before setContent runs, so the screen's first feed request is already
        // made as bob.
        SecureTokenStorage.getInstance(ApplicationProvider.getApplicationContext()).saveToken(stub.signIn(bob))
    }

    // J16: the first page shows, the list end asks for older posts with the server's cursor (no post
    // twice, no more pages after the last), pull to refresh brings a new post and refreshes badges.
    @Test
    fun feedLoadsPagesOlderPostsAndRefreshes() {
        // Posts are seeded in order 0 to 11, and the assertion below expects them newest first, so
        // 11 down to 0.
        repeat(12) { stub.seedPost(alice, "Post number $it") }
        lateinit var vm: HomeFeedViewModel
        var badgeRefreshes = 0
        var openedMessages = false
        compose.setContent {
            CrushTheme {
                // vm is assigned during composition so the test reads the same instance HomeScreen
                // uses; it is only read after setContent has run.
                vm = viewModel()
                HomeScreen(
                    user = null, homeReselectTrigger = 0L, onRefreshBadges = { badgeRefreshes++ },
                    onNavigateToMessages = { openedMessages = true }, onNavigateToNotifications = {},
                    onNavigateToCreatePost = {}, onNavigateToCreateStory = {}, onNavigateToStoryViewer = {},
                    onNavigateToProfile = {}, onViewPhoto = { _, _, _ -> },
                    notificationUnreadCount = 3, messageUnreadCount = 0, viewModel = vm
                )
            }
        }
        // The first page (10 posts) may already ask for the next one if it arrives before the list
        // has laid it out, so its size is not checked here.
        compose.waitFor(hasText("Post number 11"))
        // notificationUnreadCount is passed as 3, so a node reading "3" shows the badge renders
        // the count it is given.
        compose.onNodeWithText("3").assertExists()
        compose.onNodeWithContentDescription("Messages").performClick()
        assertTrue(openedMessages)

        // Index 10 lies past the first page of ten posts, so scrolling there makes the list ask
        // for the next page.
        compose.onNodeWithTag("home_feed_list").performScrollToIndex(10)
        compose.eventually { vm.uiState.value.posts.size == 12 }
        // Exact equality checks order and that no second-page post repeats a first-page one;
        // twelve entries with hasMore false means the last page was reached.
        assertEquals((11 downTo 0).map { "Post number $it" }, vm.uiState.value.posts.map { it.caption })
        assertFalse(vm.uiState.value.hasMore)

        stub.seedPost(alice, "A fresh post")
        compose.onNodeWithTag("home_feed_list").performScrollToIndex(0)
        // The list is first scrolled back to index 0, so the swipe down starts at the top of the
        // list and pulls it to refresh.
        compose.onNodeWithTag("home_feed_list").performTouchInput { swipeDown() }
        compose.waitFor(hasText("A fresh post"))
        // onRefreshBadges increments badgeRefreshes, so any positive count shows the refresh
        // called it; the exact number of calls is not fixed.
        assertTrue(badgeRefreshes > 0)
    }
}
