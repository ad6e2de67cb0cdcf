/*
 * Tests the registration code screen. setUp registers an account through the stub, which mails a
 * first code to the pending address; each test then hosts the screen with a chosen starting
 * countdown. The correct code is read back from the stub's record of the last code for that email.
 * The screen's navigator writes into route, which the tests poll. The resend test advances both
 * the Robolectric main looper and the stub's own clock, so the client countdown and the server's
 * sense of elapsed time move together.
 */
package com.example.feature.auth

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import com.example.core.security.SecureTokenStorage
import com.example.feature.auth.otp.RegistrationOtpScreen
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
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** J9: verify the registration code (6 digits) and resend it after the countdown. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RegistrationOtpScreenTest {

    @get:Rule
    val compose = createComposeRule()

    private val stub = StubBackend.start()
    private val email = "sam@mail.example"
    /**
     * Written by the navigator callback; it stays null until the screen navigates.
     */
    private var route: String? = null

    @Before
    fun setUp() {
        stub.reset()
        SecureTokenStorage.getInstance(ApplicationProvider.getApplicationContext()).clearToken()
        // Registers with a null caller, as a signed-out client would, so a code exists for email
        // before any screen is shown.
        stub.call(
            null, "POST", "auth/register.php",
            JSONObject().put("name", "Sam Lee").put("username", "sam_lee").put("email", email)
                .put("password", "Sunflower42").put("date_of_birth", "2000-05-01")
        )
    }

    /**
     * resendInSec seeds the countdown: the first test passes 60 so resend stays hidden, and the
     * second passes 3 so the countdown ends quickly.
     */
    private fun showScreen(resendInSec: Int) = compose.setContent {
        CrushTheme {
            RegistrationOtpScreen(
                pendingEmail = email,
                resendInSecInitial = resendInSec,
                viewModel = viewModel(),
                navigator = { route = it },
                onBackToRegister = {}
            )
        }
    }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun wrongCodeIsRefused_rightCodeLeadsToOnboarding() {
        showScreen(60)
        val code = stub.lastCode(email)!!

        // Picks a six-digit code that cannot equal the real one: 111111 when the real code is
        // 000000, and 000000 otherwise.
        compose.onNodeWithTag("otp_hidden_input").performTextInput(if (code == "000000") "111111" else "000000")
        waitForText("Incorrect code. Please check it and try again.")

        // Replacing the wrong digits with the mailed code verifies it; route is not compose state,
        // so the looper is run inside the poll.
        compose.onNodeWithTag("otp_hidden_input").performTextReplacement(code)
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); route != null }
        assertEquals("onboarding_select_college", route)
    }

    @Test
    fun resendIsOfferedOnlyAfterTheCountdown_andRestartsIt() {
        showScreen(3)
        compose.onNodeWithTag("resend_countdown_timer").assertTextEquals("3s")
        compose.onAllNodesWithTag("resend_otp_button").assertCountEquals(0)

        // Runs 4 s of posted main-looper work, so the 3 s countdown reaches zero and the resend
        // button can be clicked.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        // Moves the stub's clock by 60 s so the server's view of elapsed time matches the client's
        // before the resend.
        stub.advanceClock(60)
        compose.onNodeWithTag("resend_otp_button").performClick()

        // Two mails are expected: the code sent at registration and the resent one.
        compose.waitUntil(10_000) { stub.outbox.size == 2 }
        // After a resend the countdown restarts and shows 60s again.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("60s").fetchSemanticsNodes().isNotEmpty() }
    }
}
