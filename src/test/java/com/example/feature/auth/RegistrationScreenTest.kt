/*
 * Tests the registration form before any account exists. setUp hosts the screen once per test,
 * with a callback that records the email and the resend delay handed to the OTP step. fillForm
 * types every field and confirms the platform date picker, which it finds through ShadowDialog;
 * fillForm and submit scroll each lower control into view before acting on it. The tests check the
 * client-side field errors, that invalid passwords leave the stub's outbox empty, and that a date
 * picked under a Persian default locale still reaches the OTP step.
 */
package com.example.feature.auth

import android.app.DatePickerDialog
import android.content.DialogInterface
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.feature.auth.register.RegistrationScreen
import com.example.stub.StubBackend
import com.example.ui.theme.CrushTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.Locale

/** J8: register with name, username, email, password and date of birth, then on to the OTP step. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RegistrationScreenTest {

    @get:Rule
    val compose = createComposeRule()

    private val stub = StubBackend.start()
    /**
     * Holds the email and resend seconds passed to onNavigateToOtpVerify; it stays null while the
     * screen has not moved on.
     */
    private var otpStep: Pair<String, Int>? = null

    @Before
    fun setUp() {
        stub.reset()
        // Content is set here, so in the Persian-locale test the default locale changes after the
        // screen is already composed.
        compose.setContent {
            CrushTheme {
                RegistrationScreen(
                    viewModel = viewModel(),
                    onNavigateToLogin = {},
                    onNavigateToOtpVerify = { email, resendIn -> otpStep = email to resendIn }
                )
            }
        }
    }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Fills the form; the date picker opens on the latest allowed birth date (18 today) and is confirmed. */
    private fun fillForm(password: String, confirm: String) {
        compose.onNodeWithTag("register_name_input").performTextInput("Jo March")
        compose.onNodeWithTag("register_username_input").performTextInput("jo_march")
        compose.onNodeWithTag("register_email_input").performTextInput("jo@mail.example")
        // The date field opens a native DatePickerDialog that compose semantics cannot reach, so
        // the dialog's positive button is clicked through the shadow.
        compose.onNodeWithTag("register_dob_picker").performScrollTo().performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the main looper so the dialog's date callback reaches the form before the password
        // fields are typed.
        ShadowLooper.idleMainLooper()
        compose.onNodeWithTag("register_password_input").performScrollTo().performTextInput(password)
        compose.onNodeWithTag("register_confirm_password_input").performScrollTo().performTextInput(confirm)
    }

    private fun submit() = compose.onNodeWithTag("register_submit_button").performScrollTo().performClick()

    @Test
    fun emptyFormShowsFieldErrors_thenValidFormSendsTheCodeAndOpensOtpStep() {
        // Submitting the untouched form must show the field errors, among them the ones for name
        // and date of birth.
        submit()
        waitForText("Name must be between 2 and 100 characters.")
        waitForText("Please select your date of birth.")

        fillForm("Sunflower42", "Sunflower42")
        submit()
        // otpStep is plain Kotlin state, so the main looper is run inside the poll.
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); otpStep != null }

        // 60 is the resend delay the screen hands to the OTP step after a successful registration.
        assertEquals("jo@mail.example" to 60, otpStep)
        // A recorded code for the address shows that the registration request reached the stub.
        assertNotNull(stub.lastCode("jo@mail.example"))
    }

    @Test
    fun shortAndMismatchedPasswordsAreRefusedBeforeAnyRequest() {
        // short1 has 6 characters, under the 8 minimum, and it differs from short2, so both
        // password errors must show.
        fillForm("short1", "short2")
        submit()

        waitForText("Password must be at least 8 characters.")
        waitForText("Passwords do not match.")
        // An empty outbox shows that no code was mailed, so validation stopped the submission.
        assertTrue(stub.outbox.isEmpty())
    }

    // A device locale with other digits (Persian here) still sends an ISO date the server reads.
    @Test
    fun aBirthDatePickedUnderAPersianLocaleIsAccepted() {
        // The previous default is kept so that finally can restore it for later tests, even if the
        // wait times out.
        val before = Locale.getDefault()
        Locale.setDefault(Locale.forLanguageTag("fa-IR"))
        try {
            fillForm("Sunflower42", "Sunflower42")
            submit()
            // Reaching the OTP step is the whole check: the stub accepted the date submitted under
            // this locale.
            compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); otpStep != null }
        } finally {
            Locale.setDefault(before)
        }
    }
}
