/*
 * Shows the email-verification step after registration and draws everything from the view model's
 * single `uiState` snapshot. On entry it passes the email and the initial resend delay to
 * `viewModel.initialize`. After that, code edits, the verify actions and resend taps all go back
 * to the view model as method calls. Two fields are one-shot, `destination` and `message`. Effects
 * act on each of them and then call `resetDestination` or `dismissInfo`, so that one value is
 * acted on only once. The pending email is also shown as text, and both "back" controls leave
 * through `onBackToRegister`.
 */
package com.example.feature.auth.otp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MarkEmailRead
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.CrushButton
import com.example.ui.components.CrushCard
import com.example.ui.components.CrushError
import com.example.ui.components.CrushLogo
import com.example.ui.components.CrushOtpInput
import com.example.ui.theme.CrushDark
import com.example.ui.theme.CrushGradients
import com.example.ui.theme.CrushLavender
import com.example.ui.theme.CrushPink
import com.example.ui.theme.CrushTextSecondaryLight
import com.example.ui.theme.CrushViolet

/**
 * `pendingEmail` is used in two places: it is shown on screen and it is passed to `initialize`.
 * `resendInSecInitial` goes only to `initialize`. `navigator` receives route strings taken from
 * state. `onBackToRegister` is shared by the top back arrow and the bottom edit link.
 */
@Composable
fun RegistrationOtpScreen(
    pendingEmail: String,
    resendInSecInitial: Int,
    viewModel: RegistrationOtpViewModel,
    navigator: (String) -> Unit,
    onBackToRegister: () -> Unit
) {
    // `collectAsState` recomposes the screen whenever the view model's state emits, and each read
    // of `uiState` below sees that latest value.
    val uiState by viewModel.uiState.collectAsState()
    // `remember` keeps one host across recompositions, so a snackbar that is already showing is
    // not dropped when state changes.
    val snackbarHostState = remember { SnackbarHostState() }
    // The scroll state is remembered so the scroll position survives recomposition. This matters
    // when `imePadding` shrinks the space and the card has to be scrolled into view.
    val scrollState = rememberScrollState()

    // Initialize from arguments as soon as Screen is ready
    LaunchedEffect(pendingEmail, resendInSecInitial) {
        // The effect is keyed on both arguments, so a normal recomposition does not call
        // `initialize` again. It runs again only when the email or the initial delay passed in
        // actually changes.
        viewModel.initialize(pendingEmail, resendInSecInitial)
    }

    // Navigate automatically when we have a valid destination
    LaunchedEffect(uiState.destination) {
        // A null destination means stay on this screen. The effect restarts only when
        // `destination` changes. Calling `resetDestination` right after navigating consumes the
        // route, so a second recomposition with the same value does not navigate twice.
        uiState.destination?.let { route ->
            navigator(route)
            viewModel.resetDestination()
        }
    }

    // Show informational snackbars
    LaunchedEffect(uiState.message) {
        // `showSnackbar` suspends until the snackbar is dismissed or times out, so `dismissInfo`
        // runs only after it leaves the screen. If `message` changes while one is showing, this
        // coroutine is cancelled before reaching `dismissInfo`, and the effect restarts with the
        // new text.
        uiState.message?.let { message ->
            snackbarHostState.showSnackbar(message)
            viewModel.dismissInfo()
        }
    }

    // `safeDrawingPadding` then `imePadding` keep the content clear of system bars and the
    // on-screen keyboard. The `SnackbarHost` at the end of this `Box` is drawn above the scrolling
    // column and aligned to the bottom.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(CrushGradients.subtleBlush)
            .safeDrawingPadding()
            .imePadding()
            .testTag("registration_otp_screen"),
        contentAlignment = Alignment.Center
    ) {
        // Here `widthIn` comes after the 24 dp side padding, so the content is capped at 520 dp
        // wide on large screens and stays centred by the parent's `Center` alignment.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(horizontal = 24.dp, vertical = 12.dp)
                .widthIn(max = 520.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            // Top + middle content
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // Navigation row
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Uses the same callback as the "Edit Email & Details" link, so both exits
                    // lead back to registration the same way.
                    IconButton(
                        onClick = onBackToRegister,
                        modifier = Modifier.testTag("otp_back_button")
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back"
                        )
                    }
                    // With `SpaceBetween`, the logo sits between the back button and the fixed
                    // spacer.
                    CrushLogo(logoSize = 36.dp, fontSize = 22.sp, showName = false)
                    // The 48 dp spacer matches the width of the `IconButton`'s 48 dp minimum touch
                    // target on the left, which keeps the logo visually centred in the row.
                    Spacer(modifier = Modifier.width(48.dp))
                }

                Spacer(modifier = Modifier.height(24.dp))

                // Email badge
                Box(
                    modifier = Modifier
                        .size(72.dp)
                        .clip(CircleShape)
                        .background(CrushLavender),
                    contentAlignment = Alignment.Center
                ) {
                    // `contentDescription` is null because the icon is decorative; the heading
                    // below already states the purpose.
                    Icon(
                        imageVector = Icons.Default.MarkEmailRead,
                        contentDescription = null,
                        modifier = Modifier.size(36.dp),
                        tint = CrushViolet
                    )
                }

                Spacer(modifier = Modifier.height(20.dp))

                Text(
                    text = "Verify Your Email",
                    style = MaterialTheme.typography.headlineLarge,
                    color = CrushDark,
                    textAlign = TextAlign.Center
                )

                Spacer(modifier = Modifier.height(8.dp))

                // The "6-digit" wording matches the `otp.length == 6` check that enables the
                // verify button.
                Text(
                    text = "We sent a 6-digit verification code to:",
                    style = MaterialTheme.typography.bodyMedium,
                    color = CrushTextSecondaryLight,
                    textAlign = TextAlign.Center
                )

                Spacer(modifier = Modifier.height(2.dp))

                // Reads the argument directly rather than `uiState`, so the email shows on the
                // first frame, before `initialize` has run.
                Text(
                    text = pendingEmail,
                    style = MaterialTheme.typography.bodyLarge.copy(
                        fontWeight = FontWeight.Bold,
                        color = CrushDark
                    ),
                    textAlign = TextAlign.Center
                )

                Spacer(modifier = Modifier.height(28.dp))

                // OTP Input Card
                CrushCard(
                    modifier = Modifier.fillMaxWidth(),
                    shadowRadius = 24.dp
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Error banner
                        uiState.errorMessage?.let { error ->
                            CrushError(error = error, onDismiss = null)
                        }
 
                        Text(
                            text = "Enter 6-digit code",
                            style = MaterialTheme.typography.labelLarge.copy(
                                color = CrushDark,
                                fontWeight = FontWeight.SemiBold
                            )
                        )

                        // `onOtpChanged` forwards every edit, so `uiState.otp` is the only copy of
                        // the digits on display. `hasError` is true exactly when the error banner
                        // above is shown. Input is disabled while a verify or resend is in flight.
                        CrushOtpInput(
                            otp = uiState.otp,
                            onOtpChanged = { viewModel.onOtpChanged(it) },
                            hasError = uiState.errorMessage != null,
                            enabled = !uiState.isLoading && !uiState.isResending,
                            onDone = { viewModel.verifyOtp() }
                        )

                        // Countdown / Resend Row
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // This row chooses one of three states. While resending, it shows a
                            // spinner. Otherwise, when `isResendEnabled` is true, it shows the
                            // tappable resend link. In every other case it shows the countdown.
                            if (uiState.isResending) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(16.dp),
                                    strokeWidth = 2.dp,
                                    color = CrushPink
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(
                                    text = "Sending new code...",
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = CrushPink
                                )
                            } else {
                                // Whether resending is allowed comes only from the view model.
                                // This screen does not compare countdown to zero itself.
                                if (uiState.isResendEnabled) {
                                    Text(
                                        text = "Didn't get the code? ",
                                        style = MaterialTheme.typography.bodyMedium,
                                        color = CrushTextSecondaryLight
                                    )
                                    Text(
                                        text = "Resend Code",
                                        style = MaterialTheme.typography.bodyMedium.copy(
                                            color = CrushPink,
                                            fontWeight = FontWeight.Bold
                                        ),
                                        modifier = Modifier
                                            .clickable {
                                                // Only the "Resend Code" text is clickable. Once
                                                // `isResending` turns true, this branch is replaced
                                                // by the spinner, so the link cannot be tapped again
                                                // until that branch returns.
                                                viewModel.resendOtp()
                                            }
                                            .testTag("resend_otp_button")
                                    )
                                } else {
                                    Text(
                                        text = "Resend code in ",
                                        style = MaterialTheme.typography.bodyMedium,
                                        color = CrushTextSecondaryLight
                                    )
                                    // The countdown is only displayed here; the ticking happens in
                                    // the view model. For example, a countdown of 30 renders as
                                    // "Resend code in 30s".
                                    Text(
                                        text = "${uiState.countdown}s",
                                        style = MaterialTheme.typography.bodyMedium.copy(
                                            color = CrushViolet,
                                            fontWeight = FontWeight.Bold
                                        ),
                                        modifier = Modifier.testTag("resend_countdown_timer")
                                    )
                                }
                            }
                        }

                        // This spacer adds to the column's `spacedBy(20.dp)` gaps. The resend row
                        // and the button end up 20 + 4 + 20 = 44 dp apart.
                        Spacer(modifier = Modifier.height(4.dp))

                        // Submit button
                        CrushButton(
                            text = "Verify & Continue",
                            onClick = { viewModel.verifyOtp() },
                            enabled = uiState.otp.length == 6 && !uiState.isLoading,
                            isLoading = uiState.isLoading,
                            tag = "verify_otp_button"
                        )
                    }
                }
            }

            // Bottom links
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 20.dp)
                    .navigationBarsPadding(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // This bottom link column is the last child of the outer column and sits below the
                // card once the content scrolls.
                Text(
                    text = "Entered the wrong email?",
                    style = MaterialTheme.typography.bodySmall,
                    color = CrushTextSecondaryLight
                )
                Spacer(modifier = Modifier.height(4.dp))
                // Calls the same `onBackToRegister` as the back arrow. It is a second way back to
                // registration for correcting the address shown above.
                Text(
                    text = "Edit Email & Details",
                    style = MaterialTheme.typography.bodyMedium.copy(
                        color = CrushPink,
                        fontWeight = FontWeight.SemiBold
                    ),
                    modifier = Modifier
                        .clickable { onBackToRegister() }
                        .testTag("edit_email_link")
                )
            }
        }

        // Popups & Overlays
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter)
        )
    }
}
