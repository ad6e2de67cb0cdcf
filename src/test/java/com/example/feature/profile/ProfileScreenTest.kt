/*
 * Tests the signed-in user's own profile tab against the StubBackend. Before composing, bob
 * follows alice and a post is seeded for her. The test then reads the follower count, follows the
 * Followers click out through its callback, likes and deletes the post, and finally changes
 * profileReselectTrigger to force a reload. Checks alternate between the view model's uiState,
 * captured from inside the composition, and direct stub calls. await idles the rule between each
 * check.
 */
package com.example.feature.profile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.core.security.SecureTokenStorage
import com.example.stub.StubBackend
import com.example.testing.seedPost
import com.example.ui.theme.CrushTheme
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ProfileScreenTest {

    @get:Rule
    val compose = createComposeRule()

    /**
     * Started when the instance is built. signIn resets it before every test.
     */
    private val stub = StubBackend.start()

    // Results reach the view models through the main looper, which only idling runs.
    private fun await(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }
    /**
     * Ids from createUser, assigned in signIn.
     */
    private var alice = 0L
    private var bob = 0L

    @Before
    fun signIn() {
        stub.reset()
        alice = stub.createUser("alice")
        bob = stub.createUser("bob")
        // Signing in as alice makes the own profile hers.
        SecureTokenStorage.getInstance(ApplicationProvider.getApplicationContext()).saveToken(stub.signIn(alice))
    }

    /**
     * fetchSemanticsNodes returns an empty list when nothing matches instead of failing, so this
     * polls until a node appears.
     */
    private fun waitFor(matcher: SemanticsMatcher) = await { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    // J30: the own tab shows the header counts and own posts; a post opens to like and delete;
    // Followers hands over the user; reselecting the tab reloads.
    @Test
    fun ownProfileShowsCountsAndPostsAndActsOnAPost() {
        // bob follows alice through the stub's endpoint, so her first load shows one follower.
        stub.call(bob, "POST", "follow/follow.php", JSONObject().put("user_id", alice))
        val post = stub.seedPost(alice, "Sunset")
        var followers: Triple<Long, String, String>? = null
        // Held in compose state, so writing it at the end recomposes ProfileScreen with a new
        // trigger value.
        var reselect by mutableLongStateOf(0L)
        lateinit var vm: ProfileViewModel
        compose.setContent {
            CrushTheme {
                // Assigned inside the composition so the test can read uiState directly.
                vm = androidx.lifecycle.viewmodel.compose.viewModel()
                ProfileScreen(
                    viewModel = vm,
                    user = null,
                    onNavigateToEditProfile = {},
                    onNavigateToSettings = {},
                    onLogout = {},
                    onNavigateToFollowers = { id, name, username -> followers = Triple(id, name, username) },
                    onNavigateToFollowing = { _, _, _ -> },
                    onViewPhoto = { _, _ -> },
                    profileReselectTrigger = reselect
                )
            }
        }
        val list = compose.onNodeWithTag("profile_list")
        // Waiting for posts also means the profile load has landed before the counts are read.
        await { vm.uiState.value.ownPosts.isNotEmpty() }
        compose.onNodeWithTag("profile_followers_count").assertTextContains("1")
        compose.onNodeWithTag("profile_followers_count").performClick()
        // The callback receives alice's id, display name and username.
        assertEquals(Triple(alice, "Alice", "alice"), followers)

        // The post may be off-screen, so the list is scrolled until its node exists.
        list.performScrollToNode(hasTestTag("profile_post_$post"))
        compose.onNodeWithTag("profile_post_$post").performClick()
        compose.onNodeWithTag("profile_post_like_button").performClick()
        // The UI shows the like first. The stub call then confirms that the server counted exactly
        // one like.
        waitFor(hasText("1 likes"))
        await { stub.call(alice, "GET", "likes/list.php?post_id=$post").getInt("likes_count") == 1 }
        compose.onNodeWithTag("profile_post_delete_button").performClick()
        // Deleting the only post empties ownPosts and lowers postsCount to 0.
        await { vm.uiState.value.ownPosts.isEmpty() }
        assertEquals(0, vm.uiState.value.postsCount)

        // The new post is added on the server after the load, so it can only appear if the trigger
        // change from 0 to 1 causes a reload.
        val newPost = stub.seedPost(alice, "Another one")
        reselect = 1L
        await { vm.uiState.value.ownPosts.any { it.id == newPost } }
    }
}
