/*
 * Tests the inbox and direct thread screens under Robolectric against the stub backend. Each test
 * creates users and sends messages or makes a match through stub.call. It then signs one user in
 * by saving both the token and the user id, and only then renders the screen. setUp resets the
 * stub and clears any token left by an earlier test. Results are read from the screen, using
 * useUnmergedTree where a text or tag sits inside a merged row, and from the server by querying it
 * as the other user.
 */
package com.example.feature.messages

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.core.security.SecureTokenStorage
import com.example.feature.messages.inbox.MessagesScreen
import com.example.feature.messages.thread.DirectMessageScreen
import com.example.stub.StubBackend
import com.example.ui.theme.CrushTheme
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J38 inbox, J39 direct thread, and the chat permission modes behind them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MessagesTest {

    @get:Rule
    val compose = createComposeRule()

    private val stub = StubBackend.start()
    private val storage = SecureTokenStorage.getInstance(ApplicationProvider.getApplicationContext())

    @Before
    fun setUp() {
        stub.reset()
        // Clearing the token means no test starts signed in from a previous one; signIn saves a
        // fresh token.
        storage.clearToken()
    }

    private fun signIn(userId: Long) {
        storage.saveToken(stub.signIn(userId))
        // Saves the user id alongside the token, unlike the home feed tests, which save only the
        // token.
        storage.saveUserId(userId)
    }

    private fun send(from: Long, to: Long, text: String) =
        stub.call(from, "POST", "chat/direct-send.php", JSONObject().put("user_id", to).put("message", text))

    /**
     * Two crushes in opposite directions make a match between a and b.
     */
    private fun match(a: Long, b: Long) {
        stub.call(a, "POST", "crush/send.php", JSONObject().put("user_id", b))
        stub.call(b, "POST", "crush/send.php", JSONObject().put("user_id", a))
    }

    /**
     * substring = true lets a banner be found by part of its text; the wait gives up after 10_000
     * ms.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun inboxListsConversationsAndMatchesWithUnreadCounts_andOpensThreadOrProfile() {
        val alice = stub.createUser("alice")
        val bob = stub.createUser("bob")
        val cara = stub.createUser("cara")
        send(bob, alice, "Hey Alice")
        send(bob, alice, "Are you coming?")
        // cara is matched with alice but has no messages with her, so she appears only as a match
        // row.
        match(alice, cara)
        signIn(alice)
        var thread: Triple<Long, String, String>? = null
        var profile: Long? = null
        compose.setContent {
            CrushTheme {
                MessagesScreen(
                    onBack = {},
                    onOpenThread = { id, name, username -> thread = Triple(id, name, username) },
                    onOpenProfile = { profile = it }
                )
            }
        }

        waitForText("Are you coming?")
        // bob sent two unread messages, so his row carries the unread tag and the count "2".
        compose.onNodeWithTag("inbox_unread_$bob", useUnmergedTree = true).assertExists()
        compose.onNodeWithText("2", useUnmergedTree = true).assertExists()
        // The match without messages is listed too, marked as matched with unlimited chat.
        compose.onNodeWithText("You matched! Say hello 💗", useUnmergedTree = true).assertExists()
        compose.onNodeWithContentDescription("Matched", useUnmergedTree = true).assertExists()
        compose.onNodeWithText("Unlimited", useUnmergedTree = true).assertExists()

        compose.onNodeWithTag("inbox_row_$bob").performClick()
        assertEquals(Triple(bob, "Bob", "bob"), thread)
        // Tapping cara's avatar, not her row, calls onOpenProfile, so profile receives her id.
        compose.onNodeWithTag("inbox_avatar_$cara", useUnmergedTree = true).performClick()
        assertEquals(cara, profile)
    }

    @Test
    fun threadLoadsAndMarksRead_sendsWithinStarterLimit_refusesTheThirdUntilAMatch() {
        val alice = stub.createUser("alice")
        val bob = stub.createUser("bob")
        send(bob, alice, "Hi from Bob")
        signIn(alice)
        compose.setContent {
            CrushTheme { DirectMessageScreen(userId = bob, displayName = "Bob", username = "bob", onBack = {}, onOpenProfile = {}) }
        }

        waitForText("Hi from Bob")
        // Without a match the thread is a starter chat, with two messages available before alice
        // sends any.
        waitForText("Starter chat · 2 messages available")
        // Opening the thread marked Bob's message read on the server.
        compose.waitUntil(10_000) {
            stub.call(alice, "GET", "chat/direct-conversations.php").getJSONArray("conversations")
                .getJSONObject(0).getInt("unread_count") == 0
        }

        compose.onNodeWithTag("chat_input").performTextInput("Hello Bob")
        compose.onNodeWithTag("chat_send").performClick()
        // After one send the banner counts down to 1 of 2 left, and the sent text appears in the
        // thread.
        waitForText("Starter chat · 1 of 2 messages left")
        waitForText("Hello Bob")

        // The last starter message goes out elsewhere, so the screen still thinks one is left: the
        // server refuses this one, the text stays and the banner turns to the server's answer.
        send(alice, bob, "Sent from another device")
        compose.onNodeWithTag("chat_input").performTextInput("One more")
        compose.onNodeWithTag("chat_send").performClick()
        waitForText("Starter messages used. Match to keep chatting.")
        compose.onNodeWithTag("chat_send_error", useUnmergedTree = true).assertExists()
        compose.onNodeWithText("One more").assertExists()
        compose.onNodeWithTag("chat_send").assertIsNotEnabled()
        // Three messages on the server (bob's, "Hello Bob" and the one sent elsewhere) show "One
        // more" was never stored.
        assertEquals(3, stub.call(bob, "GET", "chat/direct-thread.php?user_id=$alice").getJSONArray("messages").length())
    }

    @Test
    fun afterAMatchTheThreadIsUnlimited() {
        val alice = stub.createUser("alice")
        val bob = stub.createUser("bob")
        // alice uses both starter messages before the match, so the third send below succeeds only
        // because the match lifts the limit.
        send(alice, bob, "One")
        send(alice, bob, "Two")
        match(alice, bob)
        signIn(alice)
        compose.setContent {
            CrushTheme { DirectMessageScreen(userId = bob, displayName = "Bob", username = "bob", onBack = {}, onOpenProfile = {}) }
        }

        waitForText("Mutual Crush · Unlimited messages")
        compose.onNodeWithTag("chat_input").performTextInput("Three")
        compose.onNodeWithTag("chat_send").performClick()
        // The server count reaching 3 confirms "Three" was stored, not only shown.
        compose.waitUntil(10_000) {
            stub.call(bob, "GET", "chat/direct-thread.php?user_id=$alice").getJSONArray("messages").length() == 3
        }
        waitForText("Three")
    }
}
