/*
 * Shows the last screen of password recovery: a check badge, a heading, the message held in the
 * shared ForgotPasswordViewModel state (or a fixed fallback), and a button that hands control back
 * through onDone. The screen only reads state; it starts no request and changes nothing in the
 * ViewModel.
 */
package com.example.feature.auth.recovery

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.ui.components.CrushButton
import com.example.ui.theme.CrushDark
import com.example.ui.theme.CrushGradients
import com.example.ui.theme.CrushLavender
import com.example.ui.theme.CrushSuccessColor
import com.example.ui.theme.CrushTextSecondaryLight

/**
 * Final step of the Forgot Password flow: confirms the reset with the server's message and leads
 * back to login.
 */
@Composable
fun PasswordResetSuccessScreen(
    viewModel: ForgotPasswordViewModel = viewModel(),
    onDone: () -> Unit
) {
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so the server's
    // infoMessage shows only if this screen sees the same ForgotPasswordViewModel that ran the
    // reset; a fresh instance falls through to the fallback text below.
    val uiState by viewModel.uiState.collectAsState()

    // The gradient is drawn before safeDrawingPadding, so it fills the whole screen behind the
    // system bars while the content stays inside the safe area.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(CrushGradients.subtleBlush)
            .safeDrawingPadding()
            .testTag("password_reset_success_screen"),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp)
                .widthIn(max = 480.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A 72 dp lavender circle with a 36 dp icon centred in it; the icon has no content
            // description because the heading below says the same thing to screen readers.
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .clip(CircleShape)
                    .background(CrushLavender),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.CheckCircle,
                    contentDescription = null,
                    tint = CrushSuccessColor,
                    modifier = Modifier.size(36.dp)
                )
            }
            Spacer(Modifier.height(24.dp))
            Text(
                "Password reset",
                style = MaterialTheme.typography.headlineMedium,
                color = CrushDark,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(8.dp))
            // Only a null infoMessage selects the fixed sentence; any non-null message from the
            // state is shown as it is.
            Text(
                uiState.infoMessage ?: "Your password has been changed. You can now log in with your new password.",
                style = MaterialTheme.typography.bodyMedium,
                color = CrushTextSecondaryLight,
                textAlign = TextAlign.Center,
                modifier = Modifier.testTag("password_reset_success_message")
            )
            Spacer(Modifier.height(32.dp))
            // The button only calls onDone; clearing the flow's state or leaving the screen is up
            // to the caller.
            CrushButton(
                text = "Back to Login",
                onClick = onDone,
                testTag = "back_to_login_button"
            )
        }
    }
}
