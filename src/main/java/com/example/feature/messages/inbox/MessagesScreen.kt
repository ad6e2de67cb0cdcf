package com.example.feature.messages.inbox

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.core.util.CrushTimeFormatter
import com.example.data.model.InboxConversation
import com.example.ui.components.CrushCard
import com.example.ui.components.CrushError
import com.example.ui.components.CrushLoading
import com.example.ui.components.CrushUserAvatar
import com.example.ui.theme.crushPink
import com.example.ui.theme.crushTextSecondaryLight
import com.example.ui.theme.crushWhite

/**
 * The inbox: one row per conversation or match. Tapping the avatar opens the profile, tapping the
 * rest of the row opens the thread.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessagesScreen(
    onBack: () -> Unit,
    onOpenThread: (userId: Long, displayName: String, username: String) -> Unit,
    onOpenProfile: (Long) -> Unit,
    viewModel: MessagesViewModel = viewModel()
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // Loads on every resume, the first one included, so returning from a thread shows its unread
    // count cleared.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.loadConversations()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    Scaffold(
        modifier = Modifier.testTag("messages_screen"),
        topBar = {
            TopAppBar(
                title = {
                    Text("Messages", style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold))
                },
                navigationIcon = {
                    IconButton(onClick = onBack, content = ComposableSingletonsMessagesScreen.backIcon)
                }
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { innerPadding ->
        Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            when {
                // The full loader shows only while nothing has been loaded yet.
                uiState.isLoading && uiState.conversations.isEmpty() ->
                    CrushLoading(modifier = Modifier.align(Alignment.Center), message = "Loading your messages...")
                uiState.errorMessage != null && uiState.conversations.isEmpty() ->
                    CrushError(
                        message = uiState.errorMessage ?: "Unable to load your messages.",
                        modifier = Modifier.align(Alignment.Center).padding(24.dp),
                        onRetry = { viewModel.loadConversations() }
                    )
                uiState.conversations.isEmpty() ->
                    CrushCard(
                        modifier = Modifier.padding(16.dp),
                        padding = 0.dp,
                        content = ComposableSingletonsMessagesScreen.emptyInboxContent
                    )
                else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    items(uiState.conversations, key = { it.user.id }) { conversation ->
                        InboxConversationRow(
                            conversation = conversation,
                            onClick = {
                                onOpenThread(conversation.user.id, conversation.user.name, conversation.user.username)
                            },
                            onAvatarClick = { onOpenProfile(conversation.user.id) }
                        )
                        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
                    }
                }
            }
        }
    }
}

@Composable
private fun InboxConversationRow(
    conversation: InboxConversation,
    onClick: () -> Unit,
    onAvatarClick: () -> Unit
) {
    val user = conversation.user
    val hasUnread = conversation.unreadCount > 0
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .testTag("inbox_row_${user.id}"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box {
            CrushUserAvatar(
                photoUrl = user.profilePhoto,
                name = user.name,
                username = user.username,
                size = 52.dp,
                onAvatarClick = onAvatarClick,
                contentTestTag = "inbox_avatar_${user.id}"
            )
            if (conversation.isMatched) {
                Surface(
                    shape = CircleShape,
                    color = crushPink,
                    modifier = Modifier.align(Alignment.BottomEnd).size(18.dp),
                    content = ComposableSingletonsMessagesScreen.matchedBadgeIcon
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = user.name,
                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false)
                )
                if (user.isCollegeVerified) {
                    Spacer(Modifier.width(4.dp))
                    Icon(Icons.Default.Verified, contentDescription = "Verified", tint = crushPink, modifier = Modifier.size(14.dp))
                }
                user.collegeShortName?.let {
                    Spacer(Modifier.width(6.dp))
                    Text(it, style = MaterialTheme.typography.labelSmall, color = crushTextSecondaryLight, maxLines = 1)
                }
                if (conversation.permission?.isUnlimited == true) {
                    Spacer(Modifier.width(6.dp))
                    Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = crushPink.copy(alpha = 0.12f),
                        content = ComposableSingletonsMessagesScreen.unlimitedLabel
                    )
                }
            }
            Text(
                text = conversation.lastMessageText
                    ?: if (conversation.isMatched) "You matched! Say hello 💗" else "",
                style = MaterialTheme.typography.bodySmall.copy(
                    fontWeight = if (hasUnread) FontWeight.SemiBold else FontWeight.Normal
                ),
                color = if (hasUnread) MaterialTheme.colorScheme.onSurface else crushTextSecondaryLight,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Spacer(Modifier.width(8.dp))
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                text = CrushTimeFormatter.formatInboxTime(conversation.lastMessageTime ?: conversation.matchedAt),
                style = MaterialTheme.typography.labelSmall,
                color = crushTextSecondaryLight
            )
            if (hasUnread) {
                Box(
                    modifier = Modifier
                        .size(20.dp)
                        .background(crushPink, CircleShape)
                        .testTag("inbox_unread_${user.id}"),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = conversation.unreadCount.toString(),
                        color = crushWhite,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
