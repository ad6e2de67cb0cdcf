/*
 * Renders a slim one-line chat permission banner from a ChatPermission, choosing its colors, icon
 * and label from the permission state. Two when blocks check the same conditions in the same
 * order: not allowed, then unlimited, then mode "mutual_follow", then everything else as starter.
 * The first block picks a PermissionColors set, which is destructured by position, and the second
 * builds the text. Both results feed a Surface holding an icon and a single ellipsized label.
 */
package com.example.feature.messages.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.ChatPermission
import com.example.ui.theme.CrushPink
import com.example.ui.theme.CrushViolet

/**
 * Slim permission status banner.
 * Appearance varies by permission state:
 *   - starter: subtle blue
 *   - unlimited (mutual crush): brand pink
 *   - mutual_follow: violet
 *   - not allowed: soft red
 */
@Composable
fun PermissionBanner(
    permission: ChatPermission,
    modifier: Modifier = Modifier
) {
    // Lowercasing makes the "mutual_follow" check case-insensitive, so "Mutual_Follow" also
    // matches. Any other mode, including unknown ones, falls through to the starter branch.
    val mode = permission.mode.lowercase()
    val unlimited = permission.isUnlimited
    val allowed = permission.allowed

    // The destructuring follows PermissionColors' field order: background, border, content, icon.
    // Because not allowed is checked first, a blocked permission shows the red style even when
    // isUnlimited is true.
    val (bgColor, borderColor, contentColor, icon) = when {
        !allowed -> PermissionColors(
            bgColor = Color(0xFFFDE8E8),
            borderColor = Color(0xFFF8B4B4),
            contentColor = Color(0xFF9B1C1C),
            icon = Icons.Default.Block
        )
        unlimited -> PermissionColors(
            bgColor = CrushPink.copy(alpha = 0.10f),
            borderColor = CrushPink.copy(alpha = 0.35f),
            contentColor = CrushPink,
            icon = Icons.Default.Favorite
        )
        mode == "mutual_follow" -> PermissionColors(
            bgColor = CrushViolet.copy(alpha = 0.10f),
            borderColor = CrushViolet.copy(alpha = 0.35f),
            contentColor = CrushViolet,
            icon = Icons.Default.People
        )
        else -> PermissionColors(
            bgColor = Color(0xFFEFF6FF),
            borderColor = Color(0xFFBFDBFE),
            contentColor = Color(0xFF1E40AF),
            icon = Icons.Default.ChatBubbleOutline
        )
    }

    val displayText = when {
        // ifBlank turns an empty or whitespace-only message into null, so the elvis fallback
        // covers blank messages as well as null ones.
        !allowed -> permission.message?.ifBlank { null } ?: "Messaging limit reached for this conversation."
        unlimited -> "Mutual Crush · Unlimited messages 💗"
        mode == "mutual_follow" -> {
            val remaining = permission.remaining
            // A missing max defaults to 50. For example, remaining 12 with max null gives "12 of
            // 50 messages left today".
            val max = permission.max ?: 50
            if (remaining != null) {
                "Mutual follow · $remaining of $max messages left today"
            } else {
                // With no remaining count, the server message is shown instead. Its fallback text
                // says 50 whatever max holds.
                permission.message?.ifBlank { null } ?: "Mutual follow · 50 messages/day"
            }
        }
        else -> { // starter
            val remaining = permission.remaining
            val max = permission.max ?: 2
            if (remaining != null) {
                // When the quota is untouched, such as remaining 2 and max 2, the shorter
                // "available" wording is used. Remaining 1 with a null max gives "1 of 2 messages
                // left".
                if (remaining == max) {
                    "Starter chat · $remaining messages available"
                } else {
                    "Starter chat · $remaining of $max messages left"
                }
            } else {
                permission.message?.ifBlank { null } ?: "Starter chat · 2 messages available"
            }
        }
    }

    // The outer padding comes after fillMaxWidth, so it insets the bordered surface from its
    // parent's edges. UI tests can find the banner by its test tag.
    Surface(
        shape = RoundedCornerShape(10.dp),
        color = bgColor,
        border = BorderStroke(0.8.dp, borderColor),
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 3.dp)
            .testTag("chat_permission_banner")
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = contentColor,
                modifier = Modifier.size(13.dp)
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = displayText,
                style = MaterialTheme.typography.labelSmall.copy(
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 11.5.sp
                ),
                color = contentColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * This holds one visual scheme for the banner. Reordering its fields would silently swap the
 * colors destructured above.
 */
private data class PermissionColors(
    val bgColor: Color,
    val borderColor: Color,
    val contentColor: Color,
    val icon: androidx.compose.ui.graphics.vector.ImageVector
)
