/*
 * Drives the login screen under Robolectric against the stub backend, starting every test from a
 * reset stub and an empty token store. The single test walks the form through two refusals and
 * then a successful email login. The screen's navigation callback writes the chosen route into a
 * local variable, and the test polls that variable to learn which route the server's next step
 * selected.
 */
package com.example.feature.auth

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import com.example.core.security.SecureTokenStorage
import com.example.stub.StubBackend
import com.example.ui.theme.CrushTheme
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** J7: log in with email or username + password, then the route for next_step. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LoginScreenTest {

    @get:Rule
    val compose = createComposeRule()

    /**
     * setUp resets this stub before every test, so each test sees only the users it creates
     * itself.
     */
    private val stub = StubBackend.start()

    @Before
    fun setUp() {
        stub.reset()
        // Clearing any saved token makes the screen start signed out, whatever an earlier test
        // stored.
        SecureTokenStorage.getInstance(ApplicationProvider.getApplicationContext()).clearToken()
    }

    /**
     * Polls the semantics tree for up to 10 s until some node shows the text, and fails the test
     * on timeout.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun emptyFieldsAndWrongPasswordShowErrors_thenEmailLoginRoutesByNextStep() {
        // onboarded = false is what makes the server's next step point at college selection in the
        // final assertion.
        stub.createUser("alex", onboarded = false)
        var route: String? = null
        compose.setContent {
            CrushTheme { LoginScreen(viewModel(), onNavigateToDestination = { route = it }) }
        }

        // Submitting with both fields still empty must be refused with the prompt message.
        compose.onNodeWithTag("login_button").performClick()
        waitForText("Please enter your email/username and password.")

        compose.onNodeWithTag("username_input").performTextInput("alex")
        compose.onNodeWithTag("password_input").performTextInput("not-the-password")
        compose.onNodeWithTag("login_button").performClick()
        waitForText("Invalid email/username or password.")

        // Replacing rather than typing, so the earlier username and the wrong password are
        // overwritten instead of appended to.
        compose.onNodeWithTag("username_input").performTextReplacement("alex@mail.example")
        compose.onNodeWithTag("password_input").performTextReplacement(StubBackend.DEFAULT_PASSWORD)
        compose.onNodeWithTag("login_button").performClick()
        // The route is no compose state, so the main looper is run while waiting for it.
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); route != null }

        // A new account has no college yet, so profile/status names select_college.
        assertEquals("onboarding_select_college", route)
        // The earlier error message must be gone once the login succeeds.
        compose.onNodeWithText("Invalid email/username or password.").assertDoesNotExist()
    }
}
