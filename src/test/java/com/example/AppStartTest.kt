/*
 * Launches MainActivity under Robolectric against StubBackend and checks which screen appears for
 * different stored sessions, deep links and backend notifications. Each test starts from a reset
 * backend and no stored token. signedIn writes a token and user id so the splash finds a session.
 * Screens are recognised by their test tags, and waitUntil moves the main looper 100ms at a time,
 * because the splash only moves on as that clock runs.
 */
package com.example

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.navigation.NavHostController
import androidx.navigation.compose.ComposeNavigator
import androidx.navigation.compose.composable
import androidx.navigation.createGraph
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.core.navigation.performLogout
import com.example.core.security.SecureTokenStorage
import com.example.data.repository.AuthRepository
import com.example.stub.StubBackend
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** J1–J6: the app started from MainActivity against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppStartTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * One backend per test instance, reset in setUp before each test.
     */
    private val stub = StubBackend.start()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use calls getInstance again instead of holding a reference.
     */
    private val tokens get() = SecureTokenStorage.getInstance(context)

    @Before
    fun setUp() {
        stub.reset()
        tokens.clearToken()
        // The startup provider that initialises WorkManager on a device is not run by Robolectric.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
    }

    /**
     * Gets a token for the user from the backend and stores it with the id, as a finished sign-in
     * would.
     */
    private fun signedIn(userId: Long) {
        tokens.saveToken(stub.signIn(userId))
        tokens.saveUserId(userId)
    }

    /**
     * The destination travels as the extra_destination string, which is null when no route is
     * given.
     */
    private fun launch(destination: String? = null): ActivityScenario<MainActivity> =
        ActivityScenario.launch(Intent(context, MainActivity::class.java).putExtra("extra_destination", destination))

    /** The splash holds for a moment before it checks the session: the main looper's clock runs on. */
    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(15_000) {
        // Each poll moves the looper clock 100ms. compose.waitUntil gives up after 15 seconds.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        condition()
    }

    /**
     * True as soon as at least one node carries the tag.
     */
    private fun waitForTag(tag: String) = waitUntil { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun freshStartReachesLogin() {
        launch().use { waitForTag("login_screen") }
    }

    @Test
    fun storedSessionReachesTheScreenOfItsNextStep() {
        // The user is not onboarded, so the session check routes to the first step still open.
        val id = stub.createUser("nina", onboarded = false)
        signedIn(id)
        val account = stub.world.accounts.getValue(id)
        // Each pair fills in one more account field, and the next launch must land on the next
        // screen. For example, once a college id is set, verification comes next.
        val steps = listOf<Pair<String, () -> Unit>>(
            "college_selection_screen" to {},
            "college_verification_screen" to { account.collegeId = stub.colleges.first().getLong("id") },
            "profile_details_screen" to { account.collegeVerified = true },
            "profile_photo_screen" to { account.course = "Design"; account.year = 2; account.gender = "female" },
            "interests_screen" to { account.photo = "uploads/profile/nina.png" },
            "main_shell_screen" to { account.interests = listOf(1L, 2L, 3L) },
        )
        // The order matters: each step builds on the fields set before it, and the first step
        // changes nothing.
        for ((screen, advance) in steps) {
            advance()
            launch().use { waitForTag(screen) }
        }
    }

    @Test
    fun unreachableBackendShowsTheSessionErrorScreen_unknownTokenGoesToLogin() {
        signedIn(stub.createUser("omar"))
        // With the backend unreachable, the stored session must lead to the session error screen.
        stub.unavailable = true
        launch().use { waitForTag("session_error_screen") }
        // Once the backend is back, an unknown token must lead to login, and the token must be
        // removed.
        stub.unavailable = false
        tokens.saveToken("revoked")
        launch().use { waitForTag("login_screen") }
        assertFalse(tokens.hasToken())
    }

    @Test
    fun logOutReturnsToLoginWithTheTokenCleared() {
        signedIn(stub.createUser("ivy"))
        // A bare controller with two routes, starting at session_error, so performLogout is
        // checked apart from the activity.
        val nav = NavHostController(context).apply { navigatorProvider.addNavigator(ComposeNavigator()) }
        nav.graph = nav.createGraph(startDestination = "session_error") {
            composable("session_error") {}
            composable("login") {}
        }
        // Runs on Dispatchers.Main, which Robolectric's main looper drives, so the looper steps in
        // waitUntil let it finish.
        performLogout(CoroutineScope(Dispatchers.Main), AuthRepository.getInstance(context), nav)
        waitUntil { nav.currentDestination?.route == "login" }
        assertFalse(tokens.hasToken())
        // Login must be the only entry, so session_error was popped off the back stack.
        assertEquals(listOf("login"), nav.currentBackStack.value.mapNotNull { it.destination.route })
    }

    @Test
    fun deepLinkOpensItsRouteAfterTheSessionCheck() {
        signedIn(stub.createUser("pia"))
        // The deep-link route is expected only once the session check has routed.
        launch(destination = "notifications").use { waitForTag("notifications_screen") }
    }

    @Test
    fun deepLinkIsNotOpenedAgainWhenTheActivityIsRecreated() {
        signedIn(stub.createUser("tess"))
        launch(destination = "notifications").use { scenario ->
            waitForTag("notifications_screen")
            // Going back from the deep-linked screen must land on the main shell.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitForTag("main_shell_screen")
            // Recreation keeps the launch intent and its extra. After another second of looper
            // time, notifications must not appear again.
            scenario.recreate()
            waitForTag("main_shell_screen")
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            compose.waitForIdle()
            assertTrue(compose.onAllNodesWithTag("notifications_screen").fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun backendNotificationBecomesASystemNotificationCarryingItsRoute() {
        val me = stub.createUser("rae")
        val fan = stub.createUser("sol")
        // Following me as fan gives the backend a notification for me, which the app should fetch
        // after launch.
        stub.call(fan, "POST", "follow/follow.php", JSONObject().put("user_id", me))
        // POST_NOTIFICATIONS is granted up front so the app is allowed to post.
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signedIn(me)
        val manager = shadowOf(context.getSystemService(NotificationManager::class.java))
        launch().use { waitUntil { manager.allNotifications.isNotEmpty() } }
        // single() fails unless exactly one notification was posted. The intent saved in its
        // PendingIntent carries the route.
        val intent = shadowOf(manager.allNotifications.single().contentIntent).savedIntent
        // The route is "profile/" followed by the follower's id.
        assertEquals("profile/$fan", intent.getStringExtra("extra_destination"))
    }
}
