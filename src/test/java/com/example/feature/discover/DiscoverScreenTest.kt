/*
 * Tests the Discover tab against the stub, with ana signed in and bob and carol as the other
 * students. Cards are found by a test tag built from each user id, and buttons are picked out by
 * requiring a card as an ancestor. serverFollows reads ana's following list from the stub, so each
 * follow toggle is checked on the server as well as on screen. The second test then makes a follow
 * directly on the stub and raises the reselect trigger, to show that a reload reflects server
 * state.
 */
package com.example.feature.discover

import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.core.security.SecureTokenStorage
import com.example.stub.StubBackend
import com.example.ui.theme.CrushTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DiscoverScreenTest {

    @get:Rule
    val compose = createComposeRule()

    /**
     * The three user ids are filled in signIn; ana (me) is the one signed in.
     */
    private val stub = StubBackend.start()
    private var me = 0L
    private var bob = 0L
    private var carol = 0L

    @Before
    fun signIn() {
        stub.reset()
        me = stub.createUser("ana")
        bob = stub.createUser("bob")
        carol = stub.createUser("carol")
        SecureTokenStorage.getInstance(ApplicationProvider.getApplicationContext()).saveToken(stub.signIn(me))
    }

    /**
     * Matches the card for one student by its tag, which is built from the user id.
     */
    private fun card(id: Long) = hasTestTag("discover_student_$id")

    /**
     * Polls for up to 10 s until any node matches.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Asks the stub, as ana, for her following list and scans its ids, so follow state is checked
     * on the server rather than in the UI.
     */
    private fun serverFollows(id: Long): Boolean {
        val list = stub.call(me, "GET", "follow/following.php").getJSONArray("following")
        return (0 until list.length()).any { list.getJSONObject(it).getLong("id") == id }
    }

    // J26: the students list, text search (one that matches nobody), follow, report, open a profile.
    @Test
    fun discoverSearchFollowReportAndOpenProfile() {
        var opened = 0L
        compose.setContent { CrushTheme { DiscoverScreen(onNavigateToProfile = { opened = it }, discoverReselectTrigger = 0L) } }
        waitFor(card(bob))
        // Ana's own card must not be listed.
        compose.onNode(card(me)).assertDoesNotExist()

        val search = compose.onNodeWithTag("discover_search_field")
        // zzz matches nobody, so the empty-state message quotes the query.
        search.performTextInput("zzz")
        compose.onNodeWithText("No students match \"zzz\"").assertExists()
        // The field is cleared first so that car is not appended to zzz.
        search.performTextClearance()
        search.performTextInput("car")
        // car keeps carol's card and hides bob's.
        compose.onNode(card(bob)).assertDoesNotExist()

        // Requiring carol's card as an ancestor makes the click land on her Follow button, not on
        // another card's.
        compose.onNode(hasText("Follow") and hasAnyAncestor(card(carol))).performClick()
        waitFor(hasText("Following") and hasAnyAncestor(card(carol)))
        // The label is checked first, then the server is polled until it records the follow too.
        compose.waitUntil(10_000) { serverFollows(carol) }

        compose.onNode(hasContentDescription("Report User") and hasAnyAncestor(card(carol))).performClick()
        compose.onNodeWithText("Spam").performClick()
        compose.onNodeWithTag("discover_report_submit").performClick()
        waitFor(hasText("Thank you. Your report has been submitted."))
        // Submitting the report must also close the dialog.
        compose.onNodeWithTag("discover_report_dialog").assertDoesNotExist()

        // useUnmergedTree lets the matcher reach the name text node itself rather than a merged
        // parent.
        compose.onNode(hasText("Carol") and hasAnyAncestor(card(carol)), useUnmergedTree = true).performClick()
        assertEquals(carol, opened)
    }

    // Following then unfollowing leaves the server and a reloaded list (reselect at the top) unfollowed.
    @Test
    fun followStateAfterTogglingMatchesTheServer() {
        // Compose state holding the reselect trigger; raising it reloads the list.
        val trigger = mutableLongStateOf(0L)
        compose.setContent { CrushTheme { DiscoverScreen(discoverReselectTrigger = trigger.longValue) } }
        waitFor(card(bob))
        // Searching for bob narrows the list to his card.
        compose.onNodeWithTag("discover_search_field").performTextInput("bob")

        compose.onNode(hasText("Follow") and hasAnyAncestor(card(bob))).performClick()
        waitFor(hasText("Following") and hasAnyAncestor(card(bob)))
        // Also waits for the button to be enabled again, which the test takes as the request
        // having settled before the server is checked and the button is tapped a second time.
        waitFor(hasText("Following") and hasAnyAncestor(card(bob)) and isEnabled())
        assertTrue(serverFollows(bob))
        compose.onNode(hasText("Following") and hasAnyAncestor(card(bob))).performClick()
        waitFor(hasText("Follow") and hasAnyAncestor(card(bob)))
        // Tapping Following unfollows; the server must stop listing bob.
        compose.waitUntil(10_000) { !serverFollows(bob) }

        // A follow made straight on the stub, which the screen cannot show until it reloads.
        stub.call(me, "POST", "follow/follow.php", org.json.JSONObject().put("user_id", bob))
        trigger.longValue = 1L
        // Raising the trigger from 0 to 1 reloads the list, and bob's card then shows Following
        // from the server's state.
        waitFor(hasText("Following") and hasAnyAncestor(card(bob)))
    }
}
