/*
 * Keeps ready-made composable lambdas for a safety-center screen as values in a singleton object,
 * so the same lambda instance is reused on every recomposition and can be passed straight into
 * slots such as a top bar's navigation icon or title. Two lambdas feed icon, tint, title and body
 * text into SafetyInfoItem. One draws an intro header row, and two supply a back arrow and a
 * screen title. No state is shared between them, and every color except a divider's literal comes
 * from the app theme.
 */
package com.example.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.crushDark
import com.example.ui.theme.crushPink
import com.example.ui.theme.crushSuccessColor
import com.example.ui.theme.crushTextSecondaryLight
import com.example.ui.theme.crushViolet

object ComposableSingletons {
    /**
     * The caller decides where this item sits, because the lambda emits only the single
     * SafetyInfoItem call with no container of its own.
     */
    internal val discoverabilityInfo: @Composable (() -> Unit) = {
        SafetyInfoItem(
            icon = Icons.Default.PrivacyTip,
            iconTint = crushViolet,
            title = "Discoverability Controls",
            body = "You can toggle your Discover visibility at any time in Settings. When off, only your followers can see your profile."
        )
    }

    /**
     * Emits three siblings (item, 1dp divider, item) with no wrapping layout. Whether they stack
     * vertically therefore depends on the caller placing this lambda inside a Column or a similar
     * layout.
     */
    internal val reportingAndVerificationInfo: @Composable (() -> Unit) = {
        SafetyInfoItem(
            icon = Icons.Default.Flag,
            iconTint = crushPink,
            title = "How to Report",
            body = "Reporting is available directly from student profiles, feed posts, story activity, and messages. Tap the three dots (⋮) or report action on any content to submit a report."
        )
        HorizontalDivider(thickness = 1.dp, color = Color(0xFFF3EAF4))
        SafetyInfoItem(
            icon = Icons.Default.VerifiedUser,
            iconTint = crushSuccessColor,
            title = "Campus Verification",
            body = "Every CRUSH account is tied to an authentic student email and campus identity, keeping harassment and impersonation out of the network."
        )
    }

    /**
     * The ColumnScope receiver means this lambda can only be invoked inside a Column-like scope.
     * The Row it draws still fills the available width itself.
     */
    internal val safetyIntroHeader: @Composable (ColumnScope.() -> Unit) = {
        Row(modifier = Modifier.fillMaxWidth().padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
            // Draws a 52dp circle with a 12% violet tint behind a 28dp icon. This leaves a 12dp
            // ring on each side, since (52 − 28) / 2 = 12.
            Box(
                modifier = Modifier.size(52.dp).clip(CircleShape).background(crushViolet.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center
            ) {
                // The icon is marked decorative with a null description, so screen readers skip it
                // and rely on the title text beside it.
                Icon(Icons.Default.Security, contentDescription = null, tint = crushViolet, modifier = Modifier.size(28.dp))
            }
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the text column whatever width remains after the 52dp badge and the
            // 14dp spacer. Long body text then wraps instead of pushing the row wider.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Your Safety at CRUSH",
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                    color = crushDark
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    text = "CRUSH is an exclusive campus community designed around trust, privacy, and verified student identity.",
                    style = MaterialTheme.typography.bodySmall,
                    color = crushTextSecondaryLight
                )
            }
        }
    }

    /**
     * Unlike the header icon, this one has a description because the arrow alone carries the
     * action. The AutoMirrored variant flips it in right-to-left layouts.
     */
    internal val backIcon: @Composable (() -> Unit) = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = crushDark)
    }

    /**
     * Applies bold on top of the theme's titleLarge style through copy, so the other theme
     * settings are kept.
     */
    internal val safetyCenterTitle: @Composable (() -> Unit) = {
        Text(
            text = "Safety Center",
            style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
            color = crushDark
        )
    }
}
