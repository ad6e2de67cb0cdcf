package com.example.feature.profile.publicprofile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.data.model.PublicUserProfile
import com.example.ui.components.CrushButton
import com.example.ui.components.CrushOutlinedButton
import com.example.ui.theme.CrushGradients
import com.example.ui.theme.crushDark
import com.example.ui.theme.crushTextSecondaryLight
import com.example.ui.theme.crushWhite

@Composable
private fun CrushConfirmContent(
    profile: PublicUserProfile,
    viewModel: PublicProfileViewModel
) {
    Column(modifier = Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // clip comes before background so the gradient is painted only inside the circle. In the
        // other order it would fill the full 56dp square.
        Box(
            Modifier.size(56.dp).clip(CircleShape).background(CrushGradients.primary),
            contentAlignment = Alignment.Center
        ) {
            // contentDescription is null because the heading text below already states the
            // meaning, so the icon is decorative.
            Icon(Icons.Default.Favorite, null, tint = crushWhite, modifier = Modifier.size(28.dp))
        }
        Spacer(Modifier.height(16.dp))
        Text(
            "Secret Crush on ${profile.name}?",
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
            color = crushDark,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "They won't know it's you unless they secretly choose you too.",
            style = MaterialTheme.typography.bodyMedium,
            color = crushTextSecondaryLight,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(24.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Instrumented tests look these buttons up by their testTag strings, so renaming a tag
            // breaks those lookups.
            CrushOutlinedButton(
                text = "Cancel",
                onClick = { viewModel.dismissCrushConfirmDialog() },
                modifier = Modifier
                    .weight(1f)
                    .testTag("crush_confirm_cancel_button")
            )
            // Send gets 1.4 of the 2.4 total weight, so it is the wider button. On a 300dp row,
            // the 12dp gap leaves 288dp: Cancel gets 120dp and Send gets 168dp.
            CrushButton(
                text = "Send Crush 💗",
                onClick = { viewModel.sendSecretCrush() },
                icon = Icons.Default.Favorite,
                modifier = Modifier
                    .weight(1.4f)
                    .testTag("crush_confirm_send_button")
            )
        }
    }
}

private fun DismissMatchCelebrationAction(viewModel: PublicProfileViewModel) = viewModel.dismissMatchCelebration()

@Composable
private fun MatchCelebrationContent(
    celebration: MatchCelebrationState,
    viewModel: PublicProfileViewModel,
    onNavigateToMatch: (matchKey: String) -> Unit
) {
    // The Surface supplies the white rounded card, and the inner content draws on top of it.
    Surface(
        shape = RoundedCornerShape(28.dp),
        color = crushWhite,
        modifier = Modifier.fillMaxWidth()
    ) {
        MatchCelebrationSurfaceContent(
            celebration = celebration,
            viewModel = viewModel,
            onNavigateToMatch = onNavigateToMatch
        )
    }
}
