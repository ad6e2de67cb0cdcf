/*
 * Renders the code-entry step of a password reset. It reads one state object from
 * ForgotPasswordViewModel and sends user actions back to it: digit edits, verify and resend. Three
 * keyed effects react to that state. One leaves the screen when there is no reset token and no
 * success. One moves forward when navigateToRoute names the new-password step and then calls
 * resetDestination. One shows infoMessage in a snackbar and then calls dismissInfo. The resend row
 * shows one of three things based on isResending and isResendEnabled: a spinner, a resend link or
 * a MM:SS countdown.
 */
package com.example.feature.auth.recovery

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
import androidx.compose.material.icons.filled.ArrowBack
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
import com.example.ui.theme.crushDark
import com.example.ui.theme.crushLavender
import com.example.ui.theme.crushPink
import com.example.ui.theme.crushTextSecondaryLight
import com.example.ui.theme.crushViolet
import com.example.ui.theme.CrushGradients

/**
 * OTP step of the Forgot Password flow.
 * Displays a 6-digit OTP input and verifies it through [ForgotPasswordViewModel].
 */
@Composable
fun ResetOtpScreen(
    viewModel: ForgotPasswordViewModel,
    onNavigateToNewPassword: () -> Unit,
    onNavigateBack: () -> Unit
) {
    // collectAsState recomposes the screen on each new uiState value, and every branch below reads
    // from this one snapshot.
    val uiState by viewModel.uiState.collectAsState()

    // Kept with remember so queued or visible snackbars survive recomposition. Only the
    // infoMessage effect below feeds it.
    val snackbarHostState = remember { SnackbarHostState() }
    // Held across recompositions so the scroll position stays put while the keyboard (imePadding)
    // or an error message changes the layout.
    val scrollState = rememberScrollState()

    // Leave the screen when there is no reset session to verify
    LaunchedEffect(uiState.resetToken) {
        // Runs on first composition as well, so opening this step without a reset token leaves at
        // once. The success check stops the screen from backing out when the token is cleared
        // after a completed reset. The effect is keyed only on the token, so a change to
        // isSuccess alone does not rerun it.
        if (uiState.resetToken == null && !uiState.isSuccess) {
            onNavigateBack()
        }
    }

    // Only the exact string "forgot_password_new_password" triggers navigation; null or any other
    // route does nothing here. resetDestination is called after the navigation callback, which
    // gives the view model a chance to clear the request.
    LaunchedEffect(uiState.navigateToRoute) {
        if (uiState.navigateToRoute == "forgot_password_new_password") {
            onNavigateToNewPassword()
            viewModel.resetDestination()
        }
    }

    // showSnackbar suspends until the snackbar is dismissed or times out, so dismissInfo runs only
    // after it is gone. If infoMessage changes while one is showing, the effect is cancelled and
    // restarted for the new key, and dismissInfo is not called for the earlier message.
    LaunchedEffect(uiState.infoMessage) {
        uiState.infoMessage?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.dismissInfo()
        }
    }

    // Calculate formatted MM:SS timer
    val formattedTimer = remember(uiState.resendCooldownSeconds) {
        // Integer division and remainder split the seconds. For example, 125 gives mins 2 and secs
        // 5, and "%02d" pads both to "02:05". remember recomputes the string only when the seconds
        // value changes.
        val mins = uiState.resendCooldownSeconds / 60
        val secs = uiState.resendCooldownSeconds % 60
        String.format("%02d:%02d", mins, secs)
    }

    // The Box lets the snackbar host sit over the scrolling content. safeDrawingPadding and
    // imePadding keep both clear of system bars and the on-screen keyboard.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(CrushGradients.subtleBlush)
            .safeDrawingPadding()
            .imePadding()
            .testTag("reset_otp_screen"),
        contentAlignment = Alignment.Center,
    ) {
        // widthIn caps the content at 520.dp so it does not stretch on wide screens. The outer
        // padding keeps it off the screen edges.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(horizontal = 24.dp, vertical = 12.dp)
                .widthIn(max = 520.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                // SpaceBetween places the back button on the left and the logo in the middle. The
                // 48.dp spacer on the right matches the size of a Material 3 IconButton, which
                // keeps the logo visually centered.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Uses the same onNavigateBack callback as the "Re-enter Email or Username"
                    // link in the footer.
                    IconButton(
                        onClick = onNavigateBack,
                        modifier = Modifier.testTag("otp_back_button"),
                    ) {
                        Icon(
                            Icons.Default.ArrowBack,
                            contentDescription = "Back to Exit screen",
                            tint = MaterialTheme.colorScheme.onSurface,
                        )
                    }
                    CrushLogo(size = 36.dp, fontSize = 22.sp)
                    Spacer(Modifier.width(48.dp))
                }

                Spacer(Modifier.height(20.dp))

                // Decorative badge. The icon's contentDescription is null, so accessibility
                // services skip it.
                Box(
                    modifier = Modifier
                        .size(72.dp)
                        .clip(CircleShape)
                        .background(crushLavender),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Default.MarkEmailRead,
                        contentDescription = null,
                        tint = crushViolet,
                        modifier = Modifier.size(36.dp),
                    )
                }

                Spacer(Modifier.height(20.dp))
                Text(
                    "Check your email",
                    style = MaterialTheme.typography.headlineLarge,
                    color = crushDark,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "We sent a 6-digit verification code to your registered email.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = crushTextSecondaryLight,
                    textAlign = TextAlign.Center,
                )
                // The masked address appears only when it is non-null and not blank; otherwise its
                // spacer is omitted too.
                uiState.maskedEmail?.takeIf { it.isNotBlank() }?.let {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = it,
                        style = MaterialTheme.typography.bodyLarge.copy(color = crushDark, fontWeight = FontWeight.Bold),
                        textAlign = TextAlign.Center,
                    )
                }

                Spacer(Modifier.height(28.dp))

                CrushCard(modifier = Modifier.fillMaxWidth(), padding = 24.dp) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // A non-null errorMessage both shows this banner and sets isError on the
                        // code input below.
                        uiState.errorMessage?.let { CrushError(it) }

                        Text(
                            "Enter 6-digit code",
                            style = MaterialTheme.typography.labelLarge.copy(color = crushDark, fontWeight = FontWeight.SemiBold),
                        )

                        // Both onComplete and the Verify button call verifyOtp, so verification
                        // can start from either one. Input is disabled while a verification
                        // (isLoading) or a resend (isResending) is in progress.
                        CrushOtpInput(
                            otp = uiState.otp,
                            onOtpChange = viewModel::onOtpChanged,
                            isError = uiState.errorMessage != null,
                            enabled = !uiState.isLoading && !uiState.isResending,
                            onComplete = {
                                viewModel.verifyOtp()
                            },
                        )

                        // Timer Countdown or Resend Action
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // isResending is checked first, so the spinner wins even when
                            // isResendEnabled is true. The countdown shows only when neither flag
                            // is set.
                            if (uiState.isResending) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(16.dp),
                                    color = crushPink,
                                    strokeWidth = 2.dp,
                                )
                                Spacer(Modifier.width(8.dp))
                                Text(
                                    "Sending new code...",
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = crushPink,
                                )
                            } else if (uiState.isResendEnabled) {
                                Text(
                                    "Didn't get the code? ",
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = crushTextSecondaryLight,
                                )
                                // The link is plain clickable text that calls resendOtp. It exists
                                // only in the isResendEnabled branch and so disappears while a
                                // resend is running.
                                Text(
                                    "Resend Code",
                                    style = MaterialTheme.typography.bodyMedium.copy(color = crushPink, fontWeight = FontWeight.Bold),
                                    modifier = Modifier
                                        .clickable { viewModel.resendOtp() }
                                        .testTag("resend_reset_otp_button"),
                                )
                            } else {
                                Text(
                                    "Resend code in ",
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = crushTextSecondaryLight,
                                )
                                // Shows the cached formattedTimer string. The view model changes
                                // resendCooldownSeconds, and this text follows through
                                // recomposition.
                                Text(
                                    text = formattedTimer,
                                    style = MaterialTheme.typography.bodyMedium.copy(color = crushViolet, fontWeight = FontWeight.Bold),
                                    modifier = Modifier.testTag("reset_countdown_timer"),
                                )
                            }
                        }

                        Spacer(Modifier.height(4.dp))

                        // Enabled only when the code is exactly six characters and no verification
                        // is running. The loading flag shows progress on the button during
                        // verifyOtp.
                        CrushButton(
                            text = "Verify Code",
                            onClick = viewModel::verifyOtp,
                            enabled = uiState.otp.length == 6 && !uiState.isLoading,
                            loading = uiState.isLoading,
                            testTag = "verify_reset_otp_button",
                        )
                    }
                }
            }

            // Footer group; navigationBarsPadding keeps the link above the system navigation bar.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 20.dp)
                    .navigationBarsPadding(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    "Wrong email or account?",
                    style = MaterialTheme.typography.bodySmall,
                    color = crushTextSecondaryLight,
                )
                Spacer(Modifier.height(4.dp))
                // Goes back through onNavigateBack, the same path as the top back arrow, so the
                // user can enter a different email or username.
                Text(
                    "Re-enter Email or Username",
                    style = MaterialTheme.typography.bodyMedium.copy(color = crushPink, fontWeight = FontWeight.SemiBold),
                    modifier = Modifier
                        .clickable(onClick = onNavigateBack)
                        .testTag("edit_recovery_login_link"),
                )
            }
        }

        // Declared last in the Box so it draws above the content. Aligned to the bottom center.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
}
