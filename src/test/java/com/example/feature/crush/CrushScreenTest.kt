/*
 * Tests the Crush tab against the stub, signed in as ana. Matches are made by sending crushes both
 * ways through the stub's crush/send endpoint; the reply to the second crush carries the match id.
 * The first test hosts CrushScreen with capturing callbacks and a reselect trigger held in compose
 * state, so changing the trigger reloads the list. The second test sends secret crushes through
 * CrushRepository first, then checks that the tab shows the resulting match.
 */
package com.example.feature.crush

import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.core.security.SecureTokenStorage
import com.example.data.model.NetworkResult
import com.example.data.model.SendSecretCrushResult
import com.example.data.repository.CrushRepository
import com.example.stub.StubBackend
import com.example.ui.theme.CrushTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CrushScreenTest {

    @get:Rule
    val compose = createComposeRule()

    private val stub = StubBackend.start()
    /**
     * Ana's user id, set in signIn.
     */
    private var me = 0L

    @Before
    fun signIn() {
        stub.reset()
        me = stub.createUser("ana")
        SecureTokenStorage.getInstance(ApplicationProvider.getApplicationContext()).saveToken(stub.signIn(me))
    }

    /**
     * Sends a crush from one user to another through the stub and returns its JSON reply.
     */
    private fun crush(from: Long, to: Long) = stub.call(from, "POST", "crush/send.php", JSONObject().put("user_id", to))

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    // J27: the matches list, refresh on reselect, open a match, view the matched user's profile.
    @Test
    fun crushTabListsMatchesRefreshesAndOpensThem() {
        val bob = stub.createUser("bob")
        // Bob's crush goes first, so ana's crush back is mutual and its reply carries match_id.
        crush(bob, me)
        val matchId = crush(me, bob).getLong("match_id")
        var openedMatch = 0L
        var openedProfile = 0L
        // Held in compose state, so a new value recomposes CrushScreen with a changed
        // crushReselectTrigger.
        val trigger = mutableLongStateOf(0L)
        compose.setContent {
            CrushTheme {
                CrushScreen(
                    onNavigateToProfile = { openedProfile = it },
                    onNavigateToMatch = { openedMatch = it },
                    onNavigateToDiscover = {},
                    crushReselectTrigger = trigger.longValue
                )
            }
        }
        waitForText("Your Matches (1)")
        compose.onNodeWithTag("match_card_$matchId").performClick()
        // The ids are read right after the clicks, so the test relies on the callbacks running
        // within them.
        assertEquals(matchId, openedMatch)
        compose.onNodeWithTag("match_avatar_$matchId").performClick()
        assertEquals(bob, openedProfile)

        // Carol's mutual crush is made after the list has loaded, so the list shows 2 once the
        // trigger makes it reload.
        val carol = stub.createUser("carol")
        crush(carol, me)
        crush(me, carol)
        // Changing the value from 0 to 1 counts as a reselect and asks the screen to reload.
        trigger.longValue = 1L
        waitForText("Your Matches (2)")
    }

    // J28: a one-sided secret crush stays "sent"; the mutual one makes a match shown in the Crush tab.
    @Test
    fun mutualSecretCrushMakesAMatch() {
        val dave = stub.createUser("dave")
        val carol = stub.createUser("carol")
        crush(carol, me)
        val repository = CrushRepository.getInstance(ApplicationProvider.getApplicationContext())
        // Collects the flow until its first non-Loading value and casts it to Success, so an error
        // result fails the cast and with it the test.
        fun send(id: Long) = runBlocking {
            (repository.sendSecretCrush(id).first { it !is NetworkResult.Loading } as NetworkResult.Success<SendSecretCrushResult>).data
        }

        // Dave never sent ana a crush, so this secret crush stays one-sided.
        assertFalse(send(dave).isMatch)
        // Carol already sent ana a crush, so this one is mutual and returns a match id.
        val mutual = send(carol)
        assertTrue(mutual.isMatch)

        // Uses the screen's default arguments; the match is loaded from the stub.
        compose.setContent { CrushTheme { CrushScreen() } }
        waitForText("Your Matches (1)")
        compose.onNodeWithTag("match_card_${mutual.matchId}").assertExists()
    }
}
