/*
 * Holds fixed composable lambdas for the inbox screen's icons, its empty-state placeholder and a
 * small label, all built from the app's crush colours and Material typography. The placeholder
 * reuses emptyInboxIcon as its circle's content, reading that field only when the lambda runs
 * during composition, so declaration order does not matter. Theme values are read on each
 * invocation, so one shared instance still follows whatever MaterialTheme surrounds the caller.
 */
package com.example.feature.messages.inbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.crushDark
import com.example.ui.theme.crushPink
import com.example.ui.theme.crushTextSecondaryLight
import com.example.ui.theme.crushWhite

/**
 * Each lambda is stored once in this object, so every caller gets the same instance on each
 * recomposition. Named apart from the ComposableSingletons$MessagesScreenKt class the Compose
 * compiler generates for MessagesScreen.kt, which would otherwise clash with it.
 */
internal object ComposableSingletonsMessagesScreen {

    /**
     * The tint comes from the caller's colour scheme at composition time, and "Back" is the text
     * screen readers announce for the button.
     */
    val backIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }
    /**
     * Serves as the Surface content in emptyInboxContent. The Box centres the 36 dp glyph in the
     * 72 dp circle, leaving 18 dp on every side.
     */
    val emptyInboxIcon: @Composable (() -> Unit) = {
        Box(contentAlignment = Alignment.Center) {
            // A null description marks this glyph as decorative, since the title text below
            // already states that the inbox is empty.
            Icon(
                imageVector = Icons.Default.ChatBubbleOutline,
                contentDescription = null,
                modifier = Modifier.size(36.dp),
                tint = crushPink,
            )
        }
    }

    // Empty-inbox placeholder shown inside a CrushCard.
    val emptyInboxContent: @Composable (BoxScope.() -> Unit) = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 36.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Pink at 12% alpha gives a pale disc, so the full-strength pink icon inside stands
            // out against it.
            Surface(
                shape = CircleShape,
                color = crushPink.copy(alpha = 0.12f),
                modifier = Modifier.size(72.dp),
                content = emptyInboxIcon,
            )
            Spacer(modifier = Modifier.height(20.dp))
            // The explicit bold weight overrides titleLarge's own weight while keeping the rest of
            // that style.
            Text(
                text = "No messages yet",
                color = crushDark,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            Spacer(modifier = Modifier.height(8.dp))
            // 13.5 sp text with a 19 sp line height replaces bodyMedium's sizes, giving this
            // two-line hint slightly tighter type.
            Text(
                text = "Direct conversations with classmates " +
                    "and your mutual crushes will appear here. Say hi to get started!",
                color = crushTextSecondaryLight,
                style = MaterialTheme.typography.bodyMedium,
                fontSize = (13.5).sp,
                lineHeight = (19).sp,
            )
        }
    }
    /**
     * The 10 dp white heart is sized to sit on a small coloured badge, and "Matched" gives screen
     * readers the badge's meaning.
     */
    val matchedBadgeIcon: @Composable (() -> Unit) = {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                imageVector = Icons.Default.Favorite,
                contentDescription = "Matched",
                modifier = Modifier.size(10.dp),
                tint = crushWhite,
            )
        }
    }
    /**
     * copy() keeps labelSmall's other attributes and forces only 10 sp and bold. The 5 dp by 1.5
     * dp padding keeps the text close to its surrounding container.
     */
    val unlimitedLabel: @Composable (() -> Unit) = {
        Text(
            text = "Unlimited",
            style = MaterialTheme.typography.labelSmall.copy(
                fontSize = (10).sp,
                fontWeight = FontWeight.Bold,
            ),
            color = crushPink,
            modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.5.dp),
        )
    }
}
