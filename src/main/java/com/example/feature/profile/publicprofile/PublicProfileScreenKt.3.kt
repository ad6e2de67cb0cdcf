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
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.example.core.api.MediaUrlResolver
import com.example.ui.components.CrushButton
import com.example.ui.components.CrushOutlinedButton
import com.example.ui.components.CrushUserAvatar
import com.example.ui.theme.CrushDark
import com.example.ui.theme.CrushPink
import com.example.ui.theme.CrushSurfaceLight
import com.example.ui.theme.CrushTextSecondaryLight
import com.example.ui.theme.CrushWhite

/**
 * Celebration shown after a mutual match. Every way out of it (back, outside tap, either button)
 * calls dismissMatchCelebration, so the state that shows this dialog is always cleared.
 */
@Composable
private fun MatchCelebrationDialog(
    celebration: MatchCelebrationState,
    viewModel: PublicProfileViewModel,
    onNavigateToMatch: (String) -> Unit
) {
    // Both flags are enabled, so back press and a tap outside the card both reach onDismissRequest
    // and clear the celebration.
    Dialog(
        onDismissRequest = { viewModel.dismissMatchCelebration() },
        properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = true)
    ) {
        // The card fills the dialog width less 24dp on each side, 48dp in all. The test tags here
        // and on the buttons must match whatever tests look them up.
        Surface(
            shape = RoundedCornerShape(24.dp),
            color = CrushSurfaceLight,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .testTag("match_celebration_dialog")
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Celebration badge
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = CrushPink.copy(alpha = 0.12f)
                ) {
                    Text(
                        text = "🔥 CRUSH MATCH",
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                        color = CrushPink,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Black
                    )
                }

                Spacer(Modifier.height(20.dp))

                // Both avatars side by side
                val matchedPhotoUrl = MediaUrlResolver.resolve(celebration.matchedUserPhoto)
                val currentPhotoUrl = MediaUrlResolver.resolve(celebration.currentUserPhoto)

                // Row content is 72 + 12 + 36 + 12 + 72 = 204dp wide, with the current user on the
                // left and the matched user on the right.
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Current user (left)
                    CrushUserAvatar(
                        displayName = celebration.currentUserName,
                        imageUrl = celebration.currentUserPhoto,
                        size = 72.dp,
                        fontSize = 24.sp
                    )

                    Spacer(Modifier.width(12.dp))

                    // Heart icon between
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(CrushPink),
                        contentAlignment = Alignment.Center
                    ) {
                        // The heart is decorative and gets no content description; the text below
                        // names the match.
                        Icon(
                            Icons.Default.Favorite,
                            contentDescription = null,
                            tint = CrushWhite,
                            modifier = Modifier.size(20.dp)
                        )
                    }

                    Spacer(Modifier.width(12.dp))

                    // Matched user (right)
                    CrushUserAvatar(
                        displayName = celebration.matchedUserName,
                        imageUrl = celebration.matchedUserPhoto,
                        size = 72.dp,
                        fontSize = 24.sp
                    )
                }

                Spacer(Modifier.height(16.dp))

                // The name is inserted as given, so an empty matchedUserName leaves only "You & ".
                Text(
                    text = "You & ${celebration.matchedUserName}",
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                    color = CrushDark,
                    textAlign = TextAlign.Center
                )

                Spacer(Modifier.height(6.dp))

                Text(
                    text = "You both secretly chose each other on CRUSH.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = CrushTextSecondaryLight,
                    textAlign = TextAlign.Center
                )

                // Open Match clears the celebration first and then navigates with conversationId,
                // so leaving through it leaves no dialog state behind. Maybe Later only clears it.
                Spacer(Modifier.height(24.dp))

                // CTA buttons
                CrushButton(
                    text = "Open Match",
                    onClick = {
                        viewModel.dismissMatchCelebration()
                        onNavigateToMatch(celebration.conversationId)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("match_celebration_open_button")
                )

                Spacer(Modifier.height(8.dp))

                // Maybe Later does what back press or an outside tap does: it clears the
                // celebration without navigating.
                CrushOutlinedButton(
                    text = "Maybe Later",
                    onClick = { viewModel.dismissMatchCelebration() },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("match_celebration_dismiss_button")
                )
            }
        }
    }
}
