/*
 * Tests the notifications screen under Robolectric against the stub backend. Setup calls on the
 * stub create notifications for alice. noticeIds reads their ids back by type, and the tests use
 * them to find rows and unread dots by test tag. Each navigation callback appends a string to
 * opened, so a test can check which targets opened and in what order. unreadOnServer reads the
 * server's unread_count to confirm that read marks reached the backend.
 */
package com.example.feature.notifications

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import com.example.core.security.SecureTokenStorage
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

/** J40: list, refresh, mark one / all read, open the target; unread counts and the rollback on error. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class NotificationsTest {

    @get:Rule
    val compose = createComposeRule()

    private val stub = StubBackend.start()
    private val storage = SecureTokenStorage.getInstance(ApplicationProvider.getApplicationContext())
    /**
     * Records one entry per callback in call order; each test runs on a new instance, so it starts
     * empty.
     */
    private val opened = mutableListOf<String>()

    @Before
    fun setUp() {
        stub.reset()
        storage.clearToken()
    }

    private fun signIn(userId: Long) {
        storage.saveToken(stub.signIn(userId))
        storage.saveUserId(userId)
    }

    /** Ids of the user's notifications by type, from the stand-in. */
    private fun noticeIds(userId: Long): Map<String, Long> {
        val list = stub.call(userId, "GET", "notifications/list.php").getJSONArray("notifications")
        // associate keeps the last id for a repeated type, so the map is only exact while each
        // type appears once for the user.
        return (0 until list.length()).associate { list.getJSONObject(it).let { n -> n.getString("type") to n.getLong("id") } }
    }

    /**
     * Reads the same list endpoint as noticeIds but keeps only unread_count.
     */
    private fun unreadOnServer(userId: Long) = stub.call(userId, "GET", "notifications/list.php").getInt("unread_count")

    private fun showScreen() = compose.setContent {
        CrushTheme {
            NotificationsScreen(
                onBack = {},
                onOpenProfile = { opened += "profile $it" },
                onOpenHome = { opened += "home" },
                onOpenMessageThread = { id, name, username -> opened += "thread $id $name $username" },
                onOpenPost = { opened += "post" },
                onOpenStory = { opened += "story" }
            )
        }
    }

    /**
     * Searches the unmerged tree, so tags inside merged rows, such as unread dots, are found too.
     */
    private fun waitForTag(tag: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun opensEachTargetAndMarksRead_refreshShowsNewOnes_markAllClearsTheCount() {
        val alice = stub.createUser("alice")
        val bob = stub.createUser("bob")
        val cara = stub.createUser("cara")
        // A follow from bob, a crush from cara and alice's crush back give alice follow, crush and
        // match notifications, read below by those types.
        stub.call(bob, "POST", "follow/follow.php", JSONObject().put("user_id", alice))
        stub.call(cara, "POST", "crush/send.php", JSONObject().put("user_id", alice))
        stub.call(alice, "POST", "crush/send.php", JSONObject().put("user_id", cara))
        // ids is read by calling the stub as alice directly, before the screen's sign-in.
        val ids = noticeIds(alice)
        signIn(alice)
        showScreen()

        waitForTag("notification_row_${ids.getValue("follow")}")
        compose.onNodeWithTag("notification_row_${ids.getValue("follow")}").performClick()
        // The match row opens a thread with cara's id, display name and username, as the expected
        // list shows.
        compose.onNodeWithTag("notification_row_${ids.getValue("match")}").performClick()
        // The secret crush names nobody, so it opens home.
        compose.onNodeWithTag("notification_row_${ids.getValue("crush")}").performClick()
        assertEquals(listOf("profile $bob", "thread $cara Cara cara", "home"), opened)
        // Each of the three taps marked its row read, so the server's count falls to 0.
        compose.waitUntil(10_000) { unreadOnServer(alice) == 0 }

        // A message arrives; pulling the list down shows it, with the mark-all action back.
        stub.call(bob, "POST", "chat/direct-send.php", JSONObject().put("user_id", alice).put("message", "hi"))
        // The message notification's id is read from the server before the screen refreshes, to
        // find its dot afterwards.
        val messageId = noticeIds(alice).getValue("message")
        // The swipe starts at the top of the follow row, which is on screen, and drags 500 px down
        // over 500 ms to pull the list and refresh it.
        compose.onNodeWithTag("notification_row_${ids.getValue("follow")}").performTouchInput {
            swipeDown(startY = top, endY = top + 500f, durationMillis = 500)
        }
        waitForTag("notification_unread_dot_$messageId")
        compose.onNodeWithTag("notifications_mark_all_read").performClick()
        compose.waitUntil(10_000) { unreadOnServer(alice) == 0 }
        compose.onNodeWithTag("notification_unread_dot_$messageId", useUnmergedTree = true).assertDoesNotExist()
        // With nothing left unread, both the message's dot and the mark-all action are gone.
        compose.onNodeWithTag("notifications_mark_all_read").assertDoesNotExist()
    }

    @Test
    fun readMarksAreRolledBackWhenTheServerRefusesThem() {
        val alice = stub.createUser("alice")
        val bob = stub.createUser("bob")
        stub.call(bob, "POST", "follow/follow.php", JSONObject().put("user_id", alice))
        stub.call(bob, "POST", "chat/direct-send.php", JSONObject().put("user_id", alice).put("message", "hi"))
        val ids = noticeIds(alice)
        signIn(alice)
        showScreen()
        waitForTag("notification_unread_dot_${ids.getValue("message")}")

        // The session is gone: the optimistic marks come back unread and the count with them.
        storage.saveToken("expired-session")
        // Tapping the follow row marks it read at once; the refused request then brings its unread
        // dot back.
        compose.onNodeWithTag("notification_row_${ids.getValue("follow")}").performClick()
        compose.waitForIdle()
        waitForTag("notification_unread_dot_${ids.getValue("follow")}")
        // Mark all fails the same way, and the wait ends once an error text containing "Session"
        // shows.
        compose.onNodeWithTag("notifications_mark_all_read").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Session", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Every dot is back, the mark-all action is shown again, and the server still counts 2
        // unread, so no mark reached it.
        ids.values.forEach { compose.onNodeWithTag("notification_unread_dot_$it", useUnmergedTree = true).assertExists() }
        compose.onNodeWithTag("notifications_mark_all_read").assertExists()
        assertEquals(2, unreadOnServer(alice))
    }
}
