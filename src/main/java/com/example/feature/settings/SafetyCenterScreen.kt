/*
 * Lays out the safety center as a top bar over a scrolling stack of cards. Three cards are filled
 * from ComposableSingletons members, and the last one navigates to blocked accounts.
 * SafetyInfoItem is the row layout for one topic: a circular tinted icon beside a title and body.
 * The screen holds no state of its own, and both callbacks come from the caller.
 */
package com.example.feature.settings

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.components.CrushCard
import com.example.ui.theme.crushDark
import com.example.ui.theme.crushPink
import com.example.ui.theme.crushTextSecondaryLight

/**
 * Static safety information, with a way on to the blocked accounts list. Its texts are the
 * ComposableSingletons lambdas.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SafetyCenterScreen(
    onNavigateBack: () -> Unit,
    onNavigateToBlockedAccounts: () -> Unit
) {
    // The title and back icon are shared ComposableSingletons lambdas, passed as slot content
    // rather than written inline; the back button calls onNavigateBack.
    Scaffold(
        modifier = Modifier.testTag("safety_center_screen"),
        topBar = {
            TopAppBar(
                title = ComposableSingletons.safetyCenterTitle,
                navigationIcon = {
                    IconButton(onClick = onNavigateBack, content = ComposableSingletons.backIcon)
                }
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Each card gets zero padding, so spacing comes from the content inside it, such as
            // the 18dp padding on the blocked-accounts row.
            CrushCard(padding = 0.dp) { Column(content = ComposableSingletons.safetyIntroHeader) }
            // The first card passes its lambda as the Column content, while these two call theirs
            // inside a Column block; either way the children stack vertically.
            CrushCard(padding = 0.dp) { Column { ComposableSingletons.discoverabilityInfo() } }
            CrushCard(padding = 0.dp) { Column { ComposableSingletons.reportingAndVerificationInfo() } }
            CrushCard(padding = 0.dp) {
                // clickable comes before padding, so the whole padded row, across the full card
                // width, is the touch target and shows the ripple; the test tag lets UI tests
                // click it.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onNavigateToBlockedAccounts)
                        .padding(18.dp)
                        .testTag("safety_blocked_accounts"),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icons carry no content description because the "Blocked accounts" text
                    // already labels the row.
                    Icon(Icons.Default.Block, contentDescription = null, tint = crushPink)
                    Spacer(Modifier.width(14.dp))
                    // weight(1f) lets the label take the leftover width, which pushes the arrow to
                    // the far end.
                    Text(
                        "Blocked accounts",
                        style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
                        color = crushDark,
                        modifier = Modifier.weight(1f)
                    )
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = crushTextSecondaryLight)
                }
            }
        }
    }
}

/**
 * One safety topic: a tinted icon badge beside its title and explanation.
 */
@Composable
fun SafetyInfoItem(
    icon: ImageVector,
    iconTint: Color,
    title: String,
    body: String
) {
    // Top alignment keeps the badge level with the title when a long body wraps onto several
    // lines.
    Row(modifier = Modifier.fillMaxWidth().padding(18.dp), verticalAlignment = Alignment.Top) {
        // clip comes before background, so the 12% alpha tint is painted inside the circle rather
        // than as a square; the 22dp icon sits centred in the 40dp badge.
        Box(
            modifier = Modifier.size(40.dp).clip(CircleShape).background(iconTint.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, contentDescription = null, tint = iconTint, modifier = Modifier.size(22.dp))
        }
        Spacer(Modifier.width(14.dp))
        // The text column takes all the width left after the 40dp badge and 14dp gap, so the body
        // wraps instead of running past the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold), color = crushDark)
            Spacer(Modifier.height(3.dp))
            Text(body, style = MaterialTheme.typography.bodySmall, color = crushTextSecondaryLight)
        }
    }
}
