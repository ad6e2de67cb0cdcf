/*
 * Covers the follow list in two ways. One test composes FollowersFollowingScreen directly for
 * alice's followers with bob signed in. The other hosts the full CrushNavGraph to check that
 * two-word names survive being placed in routes. Each test resets the stub and saves a token
 * itself before setContent, then polls with await.
 */
package com.example.feature.profile.follow

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.core.navigation.CrushDestinations
import com.example.core.navigation.CrushNavGraph
import com.example.core.security.SecureTokenStorage
import com.example.data.model.FollowListMode
import com.example.stub.StubBackend
import com.example.ui.theme.CrushTheme
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FollowersFollowingScreenTest {

    @get:Rule
    val compose = createComposeRule()

    private val stub = StubBackend.start()

    // Results reach the view models through the main looper, which only idling runs.
    private fun await(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }

    /**
     * Polls until at least one node matches. An empty match returns an empty list instead of
     * failing.
     */
    private fun waitFor(matcher: SemanticsMatcher) = await { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    // J35: a user's followers list, searched, with a follow toggle on every row but the viewer's
    // own, and a row opening that profile.
    @Test
    fun listsFollowersWithSearchAndFollowToggles() {
        stub.reset()
        val alice = stub.createUser("alice")
        val bob = stub.createUser("bob")
        val carol = stub.createUser("carol")
        // bob and carol both follow alice, so her list has two rows.
        listOf(bob, carol).forEach { stub.call(it, "POST", "follow/follow.php", JSONObject().put("user_id", alice)) }
        // bob is the viewer and also one of the listed followers, which is why his row must have
        // no toggle.
        SecureTokenStorage.getInstance(ApplicationProvider.getApplicationContext()).saveToken(stub.signIn(bob))
        // Records the id passed to onNavigateToProfile. It stays 0 until a row is clicked.
        var opened = 0L
        compose.setContent {
            CrushTheme {
                FollowersFollowingScreen(
                    mode = FollowListMode.FOLLOWERS, targetUserId = alice, targetDisplayName = "Alice",
                    targetUsername = "alice", onBack = {}, onNavigateToProfile = { opened = it },
                    onOpenPhotoViewer = { _, _ -> }
                )
            }
        }
        // carol's row appearing means the list has loaded.
        waitFor(hasTestTag("follow_row_$carol"))
        // The title is made from targetDisplayName.
        compose.onNodeWithText("Alice's Followers").assertExists()
        // Polled until bob's own toggle is absent, rather than checked once.
        await { compose.onAllNodes(hasTestTag("follow_toggle_$bob")).fetchSemanticsNodes().isEmpty() }

        compose.onNodeWithTag("follow_list_search").performTextInput("car")
        // Asserted without polling, so the filter must take effect within the rule's own idle
        // sync.
        compose.onNodeWithTag("follow_row_$bob").assertDoesNotExist()
        compose.onNodeWithTag("follow_toggle_$carol").performClick()
        // The button reads Following once the follow succeeds, and stub.world.follows then holds
        // the (bob, carol) pair. The second click removes it.
        waitFor(hasText("Following"))
        assertEquals(true, (bob to carol) in stub.world.follows)
        compose.onNodeWithTag("follow_toggle_$carol").performClick()
        waitFor(hasText("Follow"))
        assertEquals(false, (bob to carol) in stub.world.follows)

        compose.onNodeWithTag("follow_row_$carol").performClick()
        // The row hands carol's id to onNavigateToProfile.
        assertEquals(carol, opened)
    }

    // A name with a space travels through the follow-list and chat routes and comes back as it was.
    @Test
    fun twoWordNamesComeBackIntactFromTheirRoutes() {
        stub.reset()
        val mira = stub.createUser("mira")
        SecureTokenStorage.getInstance(ApplicationProvider.getApplicationContext()).saveToken(stub.signIn(mira))
        lateinit var nav: NavHostController
        compose.setContent {
            nav = rememberNavController()
            // The start destination only gives the graph a screen to start on. The routes under
            // test are navigated to afterwards.
            CrushTheme { CrushNavGraph(navController = nav, startDestination = CrushDestinations.SAFETY_CENTER) }
        }
        // runOnIdle navigates on the UI thread once composition has settled.
        compose.runOnIdle { nav.navigate(CrushDestinations.followListRoute("followers", mira, "Mira Kaur", "mira")) }
        // The title shows the full two-word name, so it was decoded from the route intact.
        waitFor(hasText("Mira Kaur's Followers"))
        // mira + 1 only fills the id slot. The check is on the name and username, both of which
        // contain a space.
        compose.runOnIdle { nav.navigate(CrushDestinations.directThreadRoute(mira + 1, "Ana Lee", "ana lee")) }
        val arguments = compose.runOnIdle { nav.currentBackStackEntry!!.arguments!! }
        // The back-stack arguments must return both strings exactly as they went in.
        assertEquals("Ana Lee" to "ana lee", arguments.getString("name") to arguments.getString("username"))
    }
}
