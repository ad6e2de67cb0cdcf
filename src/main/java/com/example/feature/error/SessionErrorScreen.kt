/*
 * Shows a full-screen error when the session cannot be verified: a fixed headline, a detail line
 * taken from the caller's message (or a fallback when blank), and two action buttons. Content is
 * centered in a blush-gradient box inset from the system bars and capped at 480dp wide. The
 * composable keeps no state of its own and passes retry and logout straight to the caller's
 * lambdas. Test tags on the screen and on both buttons let UI tests find them.
 */
package com.example.feature.error

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.example.ui.components.CrushButton
import com.example.ui.components.CrushCard
import com.example.ui.components.CrushOutlinedButton
import com.example.ui.theme.CrushGradients
import com.example.ui.theme.crushDark
import com.example.ui.theme.crushErrorColor
import com.example.ui.theme.crushPink
import com.example.ui.theme.crushTextSecondaryLight

/**
 * Stateless: each recomposition derives the detail text from message again, and the caller decides
 * what retry and logout do, since nothing here dismisses the screen.
 */
@Composable
fun SessionErrorScreen(
    message: String,
    onRetryConnection: () -> Unit,
    onLogout: () -> Unit
) {
    // The background comes before safeDrawingPadding, so the gradient fills the area behind system
    // bars and cutouts while the content stays inside the safe area.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(CrushGradients.subtleBlush)
            .safeDrawingPadding()
            .testTag("session_error_screen"),
        contentAlignment = Alignment.Center
    ) {
        // The 24dp padding sits outside the width cap, so a 360dp-wide phone gives 312dp of
        // content, while a 1000dp-wide screen caps it at 480dp, centered by the outer Box.
        Column(
            // The 480dp cap comes before fillMaxWidth, which would otherwise fix the width first.
            modifier = Modifier
                .padding(24.dp)
                .widthIn(max = 480.dp)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // Clipping before the background keeps the light tint inside the 72dp circle; the 36dp
            // icon sits in its center.
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .clip(CircleShape)
                    .background(Color(0xFFFFECEF)),
                contentAlignment = Alignment.Center
            ) {
                // The null content description marks the icon as decorative, so screen readers
                // skip it and rely on the headline text.
                Icon(
                    Icons.Default.CloudOff,
                    null,
                    Modifier.size(36.dp),
                    crushErrorColor
                )
            }

            Spacer(Modifier.height(24.dp))

            Text(
                text = "Session Verification Issue",
                style = MaterialTheme.typography.headlineMedium,
                color = crushDark,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(8.dp))

            Text(
                text = "Unable to verify your CRUSH session right now.",
                style = MaterialTheme.typography.bodyLarge.copy(
                    color = crushDark,
                    fontWeight = FontWeight.Medium
                ),
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(6.dp))

            // An empty or whitespace-only message such as "  " falls back to the generic sentence;
            // any other message is shown as given, without trimming.
            val displayDetails = if (message.isBlank()) {
                "The connection to the CRUSH authentication service could not be established."
            } else {
                message
            }

            Text(
                text = displayDetails,
                style = MaterialTheme.typography.bodyMedium,
                color = crushTextSecondaryLight,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(32.dp))

            // The card fills the column's width, so it follows the same 480dp cap.
            CrushCard(modifier = Modifier.fillMaxWidth()) {
                // The buttons are stacked 12dp apart, and Start alignment puts any button narrower
                // than the card at its start edge.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Retry is the filled primary action; its tag lets UI tests trigger
                    // onRetryConnection.
                    CrushButton(
                        text = "Retry Verification",
                        onClick = onRetryConnection,
                        testTag = "session_retry_button"
                    )
                    // Log Out is the outlined secondary action, with pink used for both its border
                    // and its content.
                    CrushOutlinedButton(
                        text = "Log Out",
                        onClick = onLogout,
                        borderColor = crushPink,
                        contentColor = crushPink,
                        testTag = "session_logout_button"
                    )
                }
            }
        }
    }
}
