/*
 * Runs the four password-recovery screens in one composition under a compose test rule. A Compose
 * state string that the screens' callbacks set picks which screen shows, so every step uses the
 * same ForgotPasswordViewModel from viewModel(). The stub holds a user, casey, whose reset codes
 * are read back from it. Outcomes are checked on screen and by logging in to the stub directly.
 * Waits use the rule's waitUntil, which keeps advancing the composition until a text or tag
 * appears.
 */
package com.example.feature.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.feature.auth.recovery.ForgotPasswordScreen
import com.example.feature.auth.recovery.ForgotPasswordViewModel
import com.example.feature.auth.recovery.NewPasswordScreen
import com.example.feature.auth.recovery.PasswordResetSuccessScreen
import com.example.feature.auth.recovery.ResetOtpScreen
import com.example.stub.Res
import com.example.stub.StubBackend
import com.example.ui.theme.CrushTheme
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * J10: request a code, verify it, set a new password, success, back to login. The four steps share
 * one ForgotPasswordViewModel, as the graph shares the one of the "forgot_password" entry.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ForgotPasswordFlowTest {

    @get:Rule
    val compose = createComposeRule()

    private val stub = StubBackend.start()
    /**
     * Compose state, so a callback assigning it recomposes the content onto the next screen.
     */
    private var step by mutableStateOf("forgot_password")
    /**
     * Plain flag set only by the success screen's callback, read after the final click.
     */
    private var backToLogin = false

    @Before
    fun setUp() {
        stub.reset()
        stub.createUser("casey")
        compose.setContent {
            CrushTheme {
                // viewModel() here is scoped to the rule's host activity, so the same instance
                // survives every change of step.
                val vm: ForgotPasswordViewModel = viewModel()
                // Each screen's callbacks move the step forward or back; the success screen's
                // callback wipes the ViewModel's sensitive data before raising the flag.
                when (step) {
                    "forgot_password" -> ForgotPasswordScreen(vm, { step = "verify" }, {})
                    "verify" -> ResetOtpScreen(vm, { step = "new_password" }, { step = "forgot_password" })
                    "new_password" -> NewPasswordScreen(vm, { step = "success" }, { step = "verify" })
                    else -> PasswordResetSuccessScreen(vm) { vm.clearSensitiveData(); backToLogin = true }
                }
            }
        }
    }

    /**
     * Both waits fail after 10 s if nothing matching appears.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForTag(tag: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    /** Asks for a code for "casey" and enters the code from the stand-in's outbox. */
    private fun requestAndVerifyCode(wrongCodeFirst: Boolean) {
        compose.onNodeWithTag("recovery_login_input").performTextInput("casey")
        compose.onNodeWithTag("send_reset_code_button").performClick()
        waitForTag("reset_otp_screen")
        // The code is read back from what the stub recorded for casey's address.
        val code = stub.lastCode("casey@mail.example")!!
        if (wrongCodeFirst) {
            // Chooses a wrong code that cannot equal the real one: 000000, or 111111 if the real
            // code happens to be 000000.
            compose.onNodeWithTag("otp_hidden_input").performTextInput(if (code == "000000") "111111" else "000000")
            waitForText("Incorrect code. Please check it and try again.")
        }
        // Replacement rather than input, so the wrong digits are cleared first.
        compose.onNodeWithTag("otp_hidden_input").performTextReplacement(code)
        waitForTag("new_password_screen")
    }

    @Test
    fun emptyLoginAndWrongCodeAreRefused_thenTheNewPasswordWorks() {
        // Sending with an empty login must be refused before any request is made.
        compose.onNodeWithTag("send_reset_code_button").performClick()
        waitForText("Enter your email or username.")
        requestAndVerifyCode(wrongCodeFirst = true)

        compose.onNodeWithTag("new_password_input").performTextInput("Moonlight77")
        // The deliberate mismatch must block the reset.
        compose.onNodeWithTag("confirm_new_password_input").performTextInput("Moonlight78")
        compose.onNodeWithTag("reset_password_button").performClick()
        waitForText("Passwords do not match.")

        compose.onNodeWithTag("confirm_new_password_input").performTextReplacement("Moonlight77")
        compose.onNodeWithTag("reset_password_button").performClick()
        waitForText("Your password was reset. You can log in now.")
        compose.onNodeWithTag("back_to_login_button").performClick()

        assertTrue(backToLogin)
        val login = JSONObject().put("login", "casey").put("password", "Moonlight77")
        // Logging in straight to the stub with no token proves the new password was stored.
        assertTrue(stub.call(null, "POST", "auth/login.php", login).getBoolean("success"))
    }

    @Test
    fun anExpiredResetSessionIsRefusedAtTheLastStep() {
        requestAndVerifyCode(wrongCodeFirst = false)
        // Moves the stub's clock forward by 601, so by the final step the verified reset session
        // has expired.
        stub.advanceClock(601)

        compose.onNodeWithTag("new_password_input").performTextInput("Moonlight77")
        compose.onNodeWithTag("confirm_new_password_input").performTextInput("Moonlight77")
        compose.onNodeWithTag("reset_password_button").performClick()

        waitForText("This reset request has expired. Please start again.")
        val login = JSONObject().put("login", "casey").put("password", "Moonlight77")
        // The refused reset must leave the new password unusable.
        assertTrue(!stub.call(null, "POST", "auth/login.php", login).getBoolean("success"))
    }

    // A resend whose body says success false is an error and starts no cooldown; the first code
    // still verifies.
    @Test
    fun aResendFailedInItsBodyIsAnError() {
        compose.onNodeWithTag("recovery_login_input").performTextInput("casey")
        compose.onNodeWithTag("send_reset_code_button").performClick()
        waitForTag("reset_otp_screen")
        val code = stub.lastCode("casey@mail.example")!!
        // Lets 61 s of main-looper time pass so the first send's resend cooldown has ended and the
        // resend button shows.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)

        // The stub answers only the next request on this path with 200 and a success false body.
        stub.nextAnswers["auth/forgot-password.php"] = Res(200, JSONObject().put("success", false).put("message", "Too many requests."))
        compose.onNodeWithTag("resend_reset_otp_button").performClick()
        waitForText("Too many requests.")
        // The resend button is still there, showing that the failed resend started no new
        // cooldown.
        compose.onAllNodesWithTag("resend_reset_otp_button").assertCountEquals(1)
        // The code from the first send still verifies after the failed resend.
        compose.onNodeWithTag("otp_hidden_input").performTextInput(code)
        waitForTag("new_password_screen")
    }
}
