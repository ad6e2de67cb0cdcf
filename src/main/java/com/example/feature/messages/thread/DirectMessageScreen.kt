package com.example.feature.messages.thread

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.core.util.CrushTimeFormatter
import com.example.data.model.DirectMessage
import com.example.feature.messages.components.ChatDateDivider
import com.example.feature.messages.components.MessageBubble
import com.example.feature.messages.components.PermissionBanner
import com.example.ui.components.CrushError
import com.example.ui.components.CrushLoading
import com.example.ui.components.CrushUserAvatar
import com.example.ui.theme.crushPink
import com.example.ui.theme.crushTextSecondaryLight

/**
 * One direct conversation. The names from the route show until the partner loads; sending is
 * limited by the chat permission shown in the banner.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DirectMessageScreen(
    userId: Long,
    displayName: String,
    username: String,
    onBack: () -> Unit,
    onOpenProfile: (Long) -> Unit,
    viewModel: DirectThreadViewModel = viewModel()
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    LaunchedEffect(userId) { viewModel.start(userId) }

    val displayItems = remember(uiState.messages) { buildChatDisplayItems(uiState.messages) }
    val listState = rememberLazyListState()
    // Keeps the newest message in view after loading and after each send.
    LaunchedEffect(displayItems.size) {
        if (displayItems.isNotEmpty()) listState.scrollToItem(displayItems.lastIndex)
    }

    val partner = uiState.partnerUser
    val canSend = uiState.permission.allowed && !uiState.isBlocked

    Scaffold(
        modifier = Modifier.testTag("direct_message_screen"),
        topBar = {
            TopAppBar(
                title = {
                    Row(
                        modifier = Modifier.clickable { onOpenProfile(userId) }.testTag("chat_partner_header"),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        CrushUserAvatar(
                            photoUrl = partner?.profilePhoto,
                            name = partner?.name ?: displayName,
                            username = partner?.username ?: username,
                            size = 36.dp
                        )
                        Spacer(Modifier.width(10.dp))
                        Column {
                            Text(
                                text = partner?.name ?: displayName,
                                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                            )
                            val handle = partner?.username ?: username
                            if (handle.isNotBlank()) {
                                Text("@$handle", style = MaterialTheme.typography.labelSmall, color = crushTextSecondaryLight)
                            }
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { innerPadding ->
        Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            PermissionBanner(permission = uiState.permission)

            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                when {
                    uiState.isLoadingInitial ->
                        CrushLoading(modifier = Modifier.align(Alignment.Center), message = "Loading conversation...")
                    uiState.errorMessage != null && uiState.messages.isEmpty() ->
                        CrushError(
                            message = uiState.errorMessage ?: "Unable to load this conversation.",
                            modifier = Modifier.align(Alignment.Center).padding(24.dp),
                            onRetry = { viewModel.loadThread() }
                        )
                    else -> LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
                        items(displayItems) { item ->
                            when (item) {
                                is ChatDisplayItem.DateDivider -> ChatDateDivider(dateText = item.dateText)
                                is ChatDisplayItem.Message -> MessageBubble(
                                    message = item.message,
                                    isConsecutive = item.isConsecutive,
                                    showTimestamp = item.showTimestamp
                                )
                            }
                        }
                    }
                }
            }

            if (uiState.isBlocked) {
                Text(
                    text = "You can't message this account.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
                )
            }
            uiState.sendErrorMessage?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp).testTag("chat_send_error")
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                OutlinedTextField(
                    value = uiState.messageInput,
                    onValueChange = viewModel::onMessageInputChanged,
                    modifier = Modifier.weight(1f).testTag("chat_input"),
                    placeholder = { Text("Message...") },
                    enabled = canSend,
                    shape = RoundedCornerShape(24.dp),
                    maxLines = 4
                )
                IconButton(
                    onClick = { viewModel.sendMessage() },
                    enabled = canSend && !uiState.isSending && uiState.messageInput.isNotBlank(),
                    modifier = Modifier.testTag("chat_send")
                ) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send", tint = crushPink)
                }
            }
        }
    }
}

/**
 * Oldest first, with a divider before the first message of each day. A message continues the
 * bubble group above when the same side sent it on the same day; only the last of a group shows
 * its time.
 */
private fun buildChatDisplayItems(messages: List<DirectMessage>): List<ChatDisplayItem> {
    val items = mutableListOf<ChatDisplayItem>()
    val days = messages.map { CrushTimeFormatter.formatDateDivider(it.createdAt) }
    messages.forEachIndexed { i, message ->
        val newDay = days[i].isNotEmpty() && days[i] != days.getOrNull(i - 1)
        if (newDay) items.add(ChatDisplayItem.DateDivider(days[i]))
        val previous = messages.getOrNull(i - 1)
        val next = messages.getOrNull(i + 1)
        val nextStartsDay = next != null && days[i + 1].isNotEmpty() && days[i + 1] != days[i]
        items.add(
            ChatDisplayItem.Message(
                message = message,
                isConsecutive = !newDay && previous != null && previous.isMine == message.isMine,
                showTimestamp = next == null || next.isMine != message.isMine || nextStartsDay
            )
        )
    }
    return items
}
