/*
 * Tests the two college onboarding screens on their own against the stub. setUp creates ann, a
 * user who has not finished onboarding, and saves her token so the screens' requests act as her.
 * Each screen reports completion by setting done. The tests then ask the stub's profile status for
 * next_step and map it through CrushDestinations, to check where onboarding would go next. Waits
 * use the frame-by-frame helpers, and the resend test moves both the stub clock and the main
 * looper so both sides see the 60 s pass.
 */
package com.example.feature.college

import android.content.Context
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import com.example.core.navigation.CrushDestinations
import com.example.core.security.SecureTokenStorage
import com.example.feature.college.select.CollegeSelectionScreen
import com.example.feature.college.verify.CollegeVerificationScreen
import com.example.stub.StubBackend
import com.example.testing.eventuallyFrameByFrame
import com.example.testing.waitFrameByFrameFor
import com.example.ui.theme.CrushTheme
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** J11 and J12: choosing a college and verifying the college email, as the graph hosts them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CollegeOnboardingTest {

    @get:Rule
    val compose = createComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The stub is started in setUp rather than at construction, then reset, so each test begins
     * with only ann.
     */
    private lateinit var stub: StubBackend
    /**
     * Ann's user id from createUser; it signs her in and names the caller for direct stub calls.
     */
    private var ann = 0L
    /**
     * Set by each screen's completion callback; it stays false while nothing has moved on.
     */
    private var done = false

    @Before
    fun setUp() {
        stub = StubBackend.start()
        stub.reset()
        ann = stub.createUser("ann", onboarded = false)
        SecureTokenStorage.getInstance(context).saveToken(stub.signIn(ann))
    }

    /**
     * Reads next_step straight from the stub as ann, so the check reflects the server's state
     * rather than the screen's.
     */
    private fun nextRoute() =
        CrushDestinations.routeForNextStep(stub.call(ann, "GET", "profile/status.php").getString("next_step"))

    private fun waitForTag(tag: String) = compose.waitFrameByFrameFor(hasTestTag(tag))

    @Test
    fun searchAndConfirmACollegeLeadsToEmailVerification() {
        compose.setContent { CrushTheme { CollegeSelectionScreen(viewModel = viewModel(), onCollegeSelected = { done = true }) } }
        // Waiting for the first listed college shows that the directory loaded before the search
        // is typed.
        waitForTag("college_item_1")

        // The query narrows the list: college 1 disappears, while college 3 stays listed and is
        // the one chosen.
        compose.onNodeWithTag("college_search_input").performTextReplacement("eastfield")
        compose.onAllNodesWithTag("college_item_1").assertCountEquals(0)
        compose.onNodeWithTag("college_item_3").performClick()
        compose.onNodeWithTag("confirm_college_button").performClick()

        compose.eventuallyFrameByFrame { done }
        // Once a college is chosen, the server's next step is verifying the college email.
        assertEquals(CrushDestinations.ONBOARDING_VERIFY_COLLEGE, nextRoute())
    }

    /** Ann has chosen a college; hosts the email step and sends a code there. Returns the mailed code. */
    private fun sendCodeToCollegeEmail(): String {
        // Chooses college 1 directly through the stub, without using the selection screen.
        stub.call(ann, "POST", "colleges/select.php", JSONObject().put("college_id", 1))
        compose.setContent { CrushTheme { CollegeVerificationScreen(viewModel = viewModel(), onVerificationComplete = { done = true }) } }
        // The chosen college's domain comes from the profile status and the directory.
        compose.waitFrameByFrameFor(hasText("Required domain: @nbit.edu.example"))
        // The address uses the required domain that the screen shows above.
        compose.onNodeWithTag("college_email_input").performTextReplacement("ann@nbit.edu.example")
        compose.onNodeWithTag("send_college_otp_button").performClick()
        // The code field appearing marks the send as done, so the mailed code can then be read
        // back.
        waitForTag("college_otp_input")
        return stub.lastCode("ann@nbit.edu.example")!!
    }

    /** A wrong code is refused and nothing moves on; the mailed code then verifies. */
    @Test
    fun wrongCollegeCodeIsRefusedAndTheMailedCodeVerifies() {
        val code = sendCodeToCollegeEmail()
        // Adds 1 modulo 1,000,000 and pads the result to six digits, so the wrong code always
        // differs from the real one and keeps the format; for example, 004711 becomes 004712 and
        // 999999 becomes 000000.
        val wrong = "%06d".format((code.toInt() + 1) % 1_000_000)

        compose.onNodeWithTag("otp_hidden_input").performTextReplacement(wrong)
        waitForTag("crush_error_banner")
        compose.onNodeWithText("Incorrect code. Please check it and try again.").assertExists()
        // A refused code must not trigger the completion callback.
        assertFalse(done)

        compose.onNodeWithTag("otp_hidden_input").performTextReplacement(code)
        compose.eventuallyFrameByFrame { done }
        // After the college email is verified, the next step is profile details.
        assertEquals(CrushDestinations.ONBOARDING_PROFILE_DETAILS, nextRoute())
    }

    @Test
    fun resendWaitsForTheCountdownAndChangeEmailKeepsTheAddress() {
        sendCodeToCollegeEmail()
        // The countdown starts from the server's retry_after (60 s); resend is hidden meanwhile.
        compose.onNodeWithText("Resend code in 60s").assertExists()
        // A count of zero means the resend button is absent while the countdown runs.
        compose.onAllNodesWithTag("resend_college_otp_button").assertCountEquals(0)

        // The stub clock moves 60 s and the looper 61 s, one second past the countdown, so both
        // the server and the screen allow a resend.
        stub.advanceClock(60)
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
        compose.onNodeWithTag("resend_college_otp_button").performClick()
        compose.waitFrameByFrameFor(hasText("Resend code in 60s"))
        // Two mails are expected: the first code and the resent one.
        assertEquals(2, stub.outbox.size)

        // Going back to the email step must keep the address typed earlier.
        compose.onNodeWithText("Wrong email? Change it").performClick()
        compose.onNodeWithTag("college_email_input").assertExists()
        compose.onNodeWithText("ann@nbit.edu.example").assertExists()
    }
}
