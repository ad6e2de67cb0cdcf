/*
 * Exercises the settings screens under Robolectric at a fixed phone size, each composed alone
 * against the stub backend with alice signed in. Navigation callbacks append short labels to a
 * shared events list, so click order can be checked against one expected list. Backend effects are
 * checked by calling the stub directly, with canLogIn trying a password on the login endpoint.
 * ThemeManager holds the theme globally, so tests that change it set it back to LIGHT before
 * ending.
 */
package com.example.feature.settings

import android.content.Context
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.core.security.SecureTokenStorage
import com.example.stub.Post
import com.example.stub.StubBackend
import com.example.ui.theme.CrushBackgroundDark
import com.example.ui.theme.CrushTheme
import com.example.ui.theme.ThemeManager
import com.example.ui.theme.ThemeMode
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Base64

/** J41–J46: settings hub, change password, delete account, blocked accounts, saved posts, safety center. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsTest {

    @get:Rule
    val compose = createComposeRule()

    /**
     * The stub is shared per instance and cleared in setUp before any user is created.
     */
    private val stub = StubBackend.start()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val storage = SecureTokenStorage.getInstance(context)
    /**
     * Filled by callbacks in the order they fire, then compared whole, so both missing and extra
     * calls fail.
     */
    private val events = mutableListOf<String>()
    private var alice = 0L

    @Before
    fun setUp() {
        stub.reset()
        alice = stub.createUser("alice")
        // Both token and user id are stored, so screens that load the signed-in profile find
        // alice.
        storage.saveToken(stub.signIn(alice))
        storage.saveUserId(alice)
    }

    /**
     * Substring matching finds text inside longer labels; if no node appears within 10 seconds,
     * waitUntil fails the test.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The login is sent with no user, as a signed-out client would send it; a reply without a
     * success field reads as true, so only an explicit false counts as refused.
     */
    private fun canLogIn(password: String) =
        stub.call(null, "POST", "auth/login.php", JSONObject().put("login", "alice").put("password", password)).optBoolean("success", true)

    @Test
    fun hubShowsProfile_togglesDiscoverable_keepsTheTheme_linksAndLogsOut() {
        compose.setContent {
            CrushTheme {
                SettingsScreen(
                    onNavigateBack = {},
                    onNavigateToEditProfile = { events += "edit" },
                    onNavigateToSavedPosts = { events += "saved" },
                    onNavigateToBlockedAccounts = { events += "blocked" },
                    onNavigateToSafetyCenter = { events += "safety" },
                    onNavigateToChangePassword = { events += "password" },
                    onNavigateToDeleteAccount = { events += "delete" },
                    onLogout = { events += "logout" }
                )
            }
        }
        // The handle shows once the profile has loaded from the backend.
        waitForText("@alice")

        // Theme options are tagged by ThemeMode name, and scrolling first is needed because rows
        // can sit below the fixed-height screen.
        compose.onNodeWithTag("settings_theme_DARK").performScrollTo().performClick()
        assertEquals(ThemeMode.DARK, ThemeManager.themeMode.value)
        // The theme lives in the global ThemeManager, so it is put back to LIGHT before later
        // tests run.
        ThemeManager.setThemeMode(context, ThemeMode.LIGHT)

        // Tags are built as settings_ plus each key, and the click order here must match the first
        // six labels expected below.
        listOf("edit_profile", "saved_posts", "change_password", "blocked_accounts", "safety_center", "delete_account")
            .forEach { compose.onNodeWithTag("settings_$it").performScrollTo().performClick() }
        compose.onNodeWithTag("settings_logout").performScrollTo().performClick()
        // Logout waits for this confirmation, so the logout label is recorded only after it.
        compose.onNodeWithTag("settings_logout_confirm").performClick()
        assertEquals(listOf("edit", "saved", "password", "blocked", "safety", "delete", "logout"), events)

        // One toggle is expected to turn discoverability off, so the loop polls the stub's profile
        // until the flag reads false.
        compose.onNodeWithTag("settings_discoverable_switch").performScrollTo().performClick()
        compose.waitUntil(10_000) {
            !stub.call(alice, "GET", "auth/me.php").getJSONObject("user").getBoolean("is_discoverable")
        }
    }

    // "System default" follows the device's night mode.
    @Test
    @Config(qualifiers = "+night")
    fun systemThemeFollowsTheDevicesNightMode() {
        // Assigned during composition and read only in runOnIdle, after the tap's recomposition
        // has settled.
        var background = Color.Unspecified
        compose.setContent {
            CrushTheme {
                background = MaterialTheme.colorScheme.background
                // Eight no-op callbacks in the same order as the named arguments in the test
                // above.
                SettingsScreen({}, {}, {}, {}, {}, {}, {}, {})
            }
        }
        waitForText("@alice")
        compose.onNodeWithTag("settings_theme_SYSTEM").performScrollTo().performClick()
        // With SYSTEM chosen and the device in night mode, the scheme must resolve to the dark
        // background.
        compose.runOnIdle { assertEquals(CrushBackgroundDark, background) }
        ThemeManager.setThemeMode(context, ThemeMode.LIGHT)
    }

    @Test
    fun changePasswordRefusesMismatchedEntries_thenChangesIt() {
        compose.setContent { CrushTheme { ChangePasswordScreen(onNavigateBack = { events += "back" }) } }

        compose.onNodeWithTag("change_password_current").performTextInput(StubBackend.DEFAULT_PASSWORD)
        compose.onNodeWithTag("change_password_new").performTextInput("NewPassw0rd!")
        // The confirmation differs from the new password in its last character, so submit must be
        // refused with the mismatch message.
        compose.onNodeWithTag("change_password_confirm").performTextInput("NewPassw0rd?")
        compose.onNodeWithTag("change_password_submit").performClick()
        waitForText("New passwords do not match.")

        // Replacement clears the old text; plain input would append to it.
        compose.onNodeWithTag("change_password_confirm").performTextReplacement("NewPassw0rd!")
        compose.onNodeWithTag("change_password_submit").performClick()
        waitForText("Password changed successfully.")
        // The backend must accept the new password, not just the screen report success.
        assertEquals(true, canLogIn("NewPassw0rd!"))
        // The done button is expected to call onNavigateBack exactly once.
        compose.onNodeWithTag("change_password_done").performClick()
        assertEquals(listOf("back"), events)
    }

    @Test
    fun deleteAccountWithPasswordAndConfirmation_logsOut() {
        compose.setContent {
            CrushTheme { DeleteAccountScreen(onNavigateBack = {}, onAccountDeleted = { events += "deleted" }) }
        }

        compose.onNodeWithTag("delete_account_password").performTextInput(StubBackend.DEFAULT_PASSWORD)
        // The account is deleted only with both the current password and the typed DELETE word.
        compose.onNodeWithTag("delete_account_confirmation").performTextInput("DELETE")
        compose.onNodeWithTag("delete_account_submit").performClick()
        // The callback runs on the main looper, which only idling moves on.
        compose.waitUntil(10_000) { compose.waitForIdle(); events == listOf("deleted") }
        // Deletion must clear the stored token, and the old password must no longer log in.
        assertFalse(storage.hasToken())
        assertFalse(canLogIn(StubBackend.DEFAULT_PASSWORD))
    }

    @Test
    fun blockedAccountsListsAndUnblocks() {
        val bob = stub.createUser("bob")
        // bob is blocked through the backend before composing, so the screen's first load lists
        // him.
        stub.call(alice, "POST", "safety/block-user.php", JSONObject().put("user_id", bob))
        compose.setContent { CrushTheme { BlockedAccountsScreen(onNavigateBack = {}) } }

        waitForText("@bob")
        // The unblock button's tag carries the blocked user's id.
        compose.onNodeWithTag("unblock_$bob").performClick()
        waitForText("You haven't blocked anyone.")
        // The empty-state text alone is not enough; the server's list must be empty too.
        assertEquals(0, stub.call(alice, "GET", "safety/blocked-users.php").getJSONArray("users").length())
    }

    @Test
    fun savedPostsOpenAuthorAndPhoto_andUnsave() {
        val bob = stub.createUser("bob")
        // The post is put straight into the stub's world under its lock, with one stored image, so
        // it can be built with a chosen author and caption.
        val postId = synchronized(stub) {
            val photo = stub.storeMedia("posts", "image/png", Base64.getDecoder().decode(PNG))
            Post(stub.world.nextId(), bob, "Sunset on campus", "college", listOf(photo to "image"), stub.now())
                .also { stub.world.posts[it.id] = it }.id
        }
        // Saving through the endpoint makes the post appear in alice's saved list.
        stub.call(alice, "POST", "saved/save.php", JSONObject().put("post_id", postId))
        // Records (photo count, tapped index, title) from onOpenPhoto for one comparison.
        var photo: Triple<Int, Int, String>? = null
        compose.setContent {
            CrushTheme {
                SavedPostsScreen(
                    onBack = {},
                    onOpenProfile = { events += "profile $it" },
                    onOpenPhoto = { photos, index, title -> photo = Triple(photos.size, index, title) }
                )
            }
        }

        waitForText("Sunset on campus")
        compose.onNodeWithTag("saved_post_author_$postId").performClick()
        // Photo tags are saved_post_photo_ plus post id and photo index, so this taps the first
        // and only photo.
        compose.onNodeWithTag("saved_post_photo_${postId}_0").performClick()
        assertEquals(listOf("profile $bob"), events)
        // One photo, index 0, and the author's display name as the title.
        assertEquals(Triple(1, 0, "Bob"), photo)

        // Unsaving must both show the empty state and empty the server's saved list.
        compose.onNodeWithTag("unsave_$postId").performClick()
        waitForText("No saved posts yet.")
        assertEquals(0, stub.call(alice, "GET", "saved/list.php").getJSONArray("posts").length())
    }

    @Test
    fun safetyCenterShowsTheInformationAndLinksToBlockedAccounts() {
        compose.setContent {
            CrushTheme { SafetyCenterScreen(onNavigateBack = {}, onNavigateToBlockedAccounts = { events += "blocked" }) }
        }

        // These headings are on screen without scrolling, so existence is enough.
        compose.onNodeWithText("Your Safety at CRUSH").assertExists()
        compose.onNodeWithText("How to Report").assertExists()
        compose.onNodeWithText("Campus Verification").assertExists()
        // The link sits lower on the page, so it is scrolled to before the tap.
        compose.onNodeWithTag("safety_blocked_accounts").performScrollTo().performClick()
        assertEquals(listOf("blocked"), events)
    }

    private companion object {
        /**
         * Base64 image bytes, decoded and stored by storeMedia as the saved post's image/png
         * photo.
         */
        const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
    }
}
