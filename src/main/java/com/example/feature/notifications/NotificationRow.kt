package com.example.feature.notifications

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Mail
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.model.CrushNotification
import com.example.data.model.NotificationActor
import com.example.data.model.NotificationType
import com.example.ui.components.CrushUserAvatar
import com.example.ui.theme.CrushDark
import com.example.ui.theme.CrushPink
import com.example.ui.theme.CrushTextSecondaryLight
import com.example.ui.theme.CrushViolet
import com.example.ui.theme.CrushWhite

/**
 * Premium social notification row with a 46dp avatar, 20dp action badge, and preview text.
 */
@Composable
fun NotificationRow(
    notification: CrushNotification,
    onClick: (CrushNotification) -> Unit,
    onActorClick: (NotificationActor) -> Unit,
    modifier: Modifier = Modifier
) {
    val isUnread = !notification.isRead
    val rowBackground = if (isUnread) Color(0xFFFFF3F7) else CrushWhite

    Surface(
        modifier = modifier
            .fillMaxWidth()
            .clickable { onClick(notification) }
            .testTag("notification_row_${notification.id}"),
        color = rowBackground
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Avatar with badge - premium container
            Box(
                modifier = Modifier
                    .size(50.dp)
                    .testTag("notification_avatar_${notification.id}")
            ) {
                CrushUserAvatar(
                    photoUrl = notification.actor?.profilePhoto,
                    name = notification.actor?.name,
                    username = notification.actor?.username,
                    size = 46.dp,
                    fontSize = 18.sp,
                    border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xFFEFE6F0)),
                    elevation = 0.dp,
                    onAvatarClick = {
                        notification.actor?.let { onActorClick(it) } ?: onClick(notification)
                    }
                )
                
                // 20dp Badge at bottom-right
                NotificationTypeBadge(
                    type = notification.type,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(20.dp)
                )
            }

            Spacer(Modifier.width(14.dp))

            // Notification text & time
            Column(modifier = Modifier
                .weight(1f)
                .padding(end = 8.dp)
            ) {
                NotificationBodyText(notification)
                
                Spacer(modifier = Modifier.height(4.dp))
                
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = formatNotificationTime(notification.createdAt),
                        style = MaterialTheme.typography.labelSmall,
                        color = CrushTextSecondaryLight,
                        fontSize = 12.sp
                    )
                    if (notification.type == NotificationType.MATCH) {
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(
                            text = "· Mutual Crush 💗",
                            style = MaterialTheme.typography.labelSmall,
                            color = CrushPink,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }

            // Unread Indicator on right side
            if (isUnread) {
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(CrushPink)
                        .testTag("notification_unread_dot_${notification.id}")
                )
            }
        }
    }
}

@Composable
private fun NotificationBodyText(notification: CrushNotification, modifier: Modifier = Modifier) {
    val actorName = notification.actor?.name ?: "Someone"

    val bodyText = buildAnnotatedString {
        // 1. Bold Name in dark text
        withStyle(style = androidx.compose.ui.text.SpanStyle(fontWeight = FontWeight.Bold, color = CrushDark, fontSize = 14.sp)) {
            append(actorName)
        }
        append(" ")
        // 2. Regular description in a muted color or dark depending on read status
        val secondaryColor = if (notification.isRead) Color(0xFF4A3B4F) else CrushDark
        withStyle(style = androidx.compose.ui.text.SpanStyle(color = secondaryColor, fontWeight = if (notification.isRead) FontWeight.Normal else FontWeight.Medium, fontSize = 14.sp)) {
            val message = notification.message
            val body = if (message.isNullOrBlank()) {
                when (notification.type) {
                    NotificationType.FOLLOW -> "started following you."
                    NotificationType.LIKE -> "liked your post."
                    NotificationType.COMMENT -> "commented on your post."
                    NotificationType.MATCH -> "and you matched! Say hello 💗"
                    NotificationType.MESSAGE -> "sent you a message."
                    NotificationType.CRUSH -> "sent you a secret crush 💗"
                    NotificationType.SYSTEM -> "sent a system update."
                    NotificationType.UNKNOWN -> "interacted with you."
                }
            } else {
                if (message.startsWith(actorName, ignoreCase = true)) {
                    message.substring(actorName.length).trim()
                } else {
                    message
                }
            }
            append(body)
        }
    }

    Text(
        text = bodyText,
        maxLines = 3,
        overflow = TextOverflow.Ellipsis,
        modifier = modifier,
        lineHeight = 19.sp
    )
}

@Composable
private fun NotificationTypeBadge(type: NotificationType, modifier: Modifier = Modifier) {
    val (icon, bgColor, iconTint) = when (type) {
        NotificationType.FOLLOW -> Triple(
            Icons.Default.PersonAdd,
            CrushViolet,
            CrushWhite
        )
        NotificationType.LIKE -> Triple(
            Icons.Default.Favorite,
            CrushPink,
            CrushWhite
        )
        NotificationType.COMMENT -> Triple(
            Icons.Default.ChatBubble,
            Color(0xFF00B2FF),
            CrushWhite
        )
        NotificationType.MATCH -> Triple(
            Icons.Default.Favorite,
            CrushPink,
            CrushWhite
        )
        NotificationType.MESSAGE -> Triple(
            Icons.Default.Mail,
            Color(0xFF7B36E8),
            CrushWhite
        )
        NotificationType.CRUSH -> Triple(
            Icons.Default.Favorite,
            Color(0xFFFF2E93),
            CrushWhite
        )
        NotificationType.SYSTEM -> Triple(
            Icons.Default.Notifications,
            Color(0xFF6C757D),
            CrushWhite
        )
        NotificationType.UNKNOWN -> Triple(
            Icons.Default.Notifications,
            Color(0xFF8E8E93),
            CrushWhite
        )
    }

    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(bgColor)
            .border(1.5.dp, CrushWhite, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(10.dp),
            tint = iconTint
        )
    }
}

private fun formatNotificationTime(rawTime: String?): String {
    return com.example.core.util.CrushTimeFormatter.formatRelativeTime(rawTime)
}
