/*
 * Checks MatchScreen inside a NavHost whose start destination is the CrushDestinations.MATCH
 * route, with matchId declared as a Long argument. Matches are made on the stub backend by two
 * crush/send.php calls in opposite directions. The first test makes two matches and opens the
 * older one; the second opens id 0. The screen's callbacks write to local variables, which are
 * compared with the expected user after each button click.
 */
package com.example.feature.match

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.core.navigation.CrushDestinations
import com.example.core.security.SecureTokenStorage
import com.example.stub.StubBackend
import com.example.ui.theme.CrushTheme
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MatchScreenTest {

    @get:org.junit.Rule
    val compose = createComposeRule()

    // J29: the match screen, on the match/{matchId} route as the graph declares it, shows the match
    // with that id (not the newest one) and offers chat with and the profile of the matched user.
    @Test
    fun matchScreenShowsTheMatchAndOpensChatOrProfile() {
        // Each test starts and resets its own stub here, since this class has no @Before.
        val stub = StubBackend.start().apply { reset() }
        val me = stub.createUser("ana")
        val bob = stub.createUser("bob")
        val carol = stub.createUser("carol")
        // Sends a crush from one user to another; when the other has already sent one, the answer
        // carries match_id, as read below.
        fun crush(from: Long, to: Long) = stub.call(from, "POST", "crush/send.php", JSONObject().put("user_id", to))
        crush(bob, me)
        val matchId = crush(me, bob).getLong("match_id")
        // A second, newer match with carol, so seeing bob proves the screen used matchId and not
        // the latest match.
        crush(carol, me)
        crush(me, carol)
        SecureTokenStorage.getInstance(ApplicationProvider.getApplicationContext()).saveToken(stub.signIn(me))

        var chat: Triple<Long, String, String>? = null
        var profile = 0L
        compose.setContent {
            CrushTheme {
                NavHost(rememberNavController(), startDestination = CrushDestinations.MATCH) {
                    // The argument defaults to matchId, so the start destination, opened without
                    // arguments, receives bob's match id through entry.arguments.
                    composable(
                        CrushDestinations.MATCH,
                        arguments = listOf(navArgument("matchId") { type = NavType.LongType; defaultValue = matchId })
                    ) { entry ->
                        MatchScreen(
                            matchId = entry.arguments?.getLong("matchId") ?: 0L,
                            onBackClick = {},
                            onNavigateToProfile = { profile = it },
                            onOpenDirectConversation = { id, name, username -> chat = Triple(id, name, username) }
                        )
                    }
                }
            }
        }
        // waitUntil polls for up to 10_000 ms until the heading is composed, since the match
        // arrives from the backend after the first frame.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("It's a Match!")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("@bob").assertExists()

        // Each button is scrolled into view and clicked, then the captured value is checked: chat
        // gets bob's id, display name and username, and profile gets his id.
        compose.onNodeWithTag("match_chat_now_button").performScrollTo().performClick()
        assertEquals(Triple(bob, "Bob", "bob"), chat)
        compose.onNodeWithTag("match_view_profile_button").performScrollTo().performClick()
        assertEquals(bob, profile)
    }

    // An id with no match among the user's (an absent argument arrives as 0) is "not found", not
    // the user's first match.
    @Test
    fun anUnknownMatchIdShowsNotFound() {
        val stub = StubBackend.start().apply { reset() }
        val me = stub.createUser("ana")
        val bob = stub.createUser("bob")
        stub.call(bob, "POST", "crush/send.php", JSONObject().put("user_id", me))
        stub.call(me, "POST", "crush/send.php", JSONObject().put("user_id", bob))
        SecureTokenStorage.getInstance(ApplicationProvider.getApplicationContext()).saveToken(stub.signIn(me))

        compose.setContent {
            CrushTheme {
                NavHost(rememberNavController(), startDestination = CrushDestinations.MATCH) {
                    composable(
                        CrushDestinations.MATCH,
                        arguments = listOf(navArgument("matchId") { type = NavType.LongType; defaultValue = 0L })
                    ) { MatchScreen(matchId = 0L, onBackClick = {}, onNavigateToProfile = {}) }
                }
            }
        }
        // The user does have a match with bob, so "Match not found." together with no @bob node
        // shows the screen does not fall back to it.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Match not found.")).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText("@bob")).assertCountEquals(0)
    }
}
