/*
 * Renders the notification list from NotificationsViewModel and turns taps into navigation. The
 * body picks one of three views by priority: a loader while isLoading, a full-screen error with
 * retry when loading failed and there are no rows, and otherwise the list inside pull-to-refresh,
 * with a placeholder when it is empty. An error that arrives while rows are shown goes to a
 * snackbar and is cleared in the view model once it has been shown. openTarget marks a
 * notification read and then picks a destination from its type, going home whenever the needed id
 * or actor is missing.
 */
package com.example.feature.notifications

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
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
import com.example.data.model.CrushNotification
import com.example.data.model.NotificationType
import com.example.ui.components.CrushError
import com.example.ui.components.CrushLoading
import com.example.ui.theme.crushPink
import com.example.ui.theme.crushTextSecondaryLight

/**
 * Activity list. Tapping a row marks it read and opens what it is about: the actor's profile for a
 * follow or crush, the thread for a message or a match, the post (home feed) for a like or comment,
 * and home for anything else.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationsScreen(
    onBack: () -> Unit,
    onOpenProfile: (Long) -> Unit,
    onOpenHome: () -> Unit,
    onOpenMessageThread: (userId: Long, displayName: String, username: String) -> Unit,
    onOpenPost: (Long) -> Unit,
    onOpenStory: () -> Unit,
    viewModel: NotificationsViewModel = viewModel()
) {
    // Collection follows the lifecycle, so state is not gathered while the screen is stopped.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }

    // With a list on screen an error goes to the snackbar; without one it fills the screen below.
    LaunchedEffect(uiState.errorMessage) {
        val message = uiState.errorMessage
        if (message != null && uiState.notifications.isNotEmpty()) {
            // showSnackbar suspends until the snackbar leaves, so the error is cleared only after
            // it was shown. Resetting it to null also lets the same text restart this effect
            // later. With an empty list nothing happens here, and the full-screen error keeps the
            // message.
            snackbarHostState.showSnackbar(message)
            viewModel.clearErrorMessage()
        }
    }

    fun openTarget(notification: CrushNotification) {
        // Marking read comes first and happens for every type, including those that only fall back
        // to home.
        viewModel.markAsRead(notification)
        val actor = notification.actor
        when (notification.type) {
            NotificationType.FOLLOW, NotificationType.CRUSH -> {
                // The actor's id is preferred and notification.userId is the fallback; with
                // neither, the tap goes home.
                val profileId = actor?.id ?: notification.userId
                if (profileId != null) onOpenProfile(profileId) else onOpenHome()
            }
            // The thread needs the actor's id, name and username together, so a notification
            // without an actor goes home.
            NotificationType.MESSAGE, NotificationType.MATCH ->
                if (actor != null) onOpenMessageThread(actor.id, actor.name, actor.username) else onOpenHome()
            NotificationType.LIKE, NotificationType.COMMENT -> {
                val postId = notification.postId
                when {
                    // The story check runs before postId, so a rawType such as "STORY_LIKE" opens
                    // the story even when a postId is present. The match ignores case.
                    notification.rawType.contains("story", ignoreCase = true) -> onOpenStory()
                    postId != null -> onOpenPost(postId)
                    else -> onOpenHome()
                }
            }
            NotificationType.SYSTEM, NotificationType.UNKNOWN -> onOpenHome()
        }
    }

    Scaffold(
        modifier = Modifier.testTag("notifications_screen"),
        snackbarHost = { SnackbarHost(snackbarHostState) },
        topBar = {
            TopAppBar(
                title = {
                    Text("Notifications", style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold))
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    if (uiState.unreadCount > 0) {
                        // Shown from the server-based unreadCount rather than the rows on screen.
                        // It is disabled while a mark-all request runs, so the request cannot be
                        // sent twice.
                        TextButton(
                            onClick = { viewModel.markAllAsRead() },
                            enabled = !uiState.isMarkingAllRead,
                            modifier = Modifier.testTag("notifications_mark_all_read")
                        ) {
                            Text("Mark all read", color = crushPink)
                        }
                    }
                }
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { innerPadding ->
        PullToRefreshBox(
            isRefreshing = uiState.isRefreshing,
            onRefresh = { viewModel.refresh() },
            modifier = Modifier.fillMaxSize().padding(innerPadding)
        ) {
            // Order matters: a running load hides any error, and an error takes the whole screen
            // only while there are no rows to keep.
            when {
                uiState.isLoading ->
                    CrushLoading(modifier = Modifier.align(Alignment.Center), message = "Loading notifications...")
                uiState.errorMessage != null && uiState.notifications.isEmpty() ->
                    CrushError(
                        message = uiState.errorMessage ?: "Unable to load notifications.",
                        modifier = Modifier.align(Alignment.Center).padding(24.dp),
                        onRetry = { viewModel.loadNotifications() }
                    )
                else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // An empty list becomes one placeholder item followed by no rows.
                    if (uiState.notifications.isEmpty()) {
                        item { EmptyNotifications() }
                    }
                    // Rows are keyed by id, so scroll position and item state follow each
                    // notification when the list changes; ids must be unique, because duplicate
                    // keys in a lazy list throw. A row tap goes through openTarget and marks the
                    // notification read, while tapping the actor opens the profile directly
                    // without marking anything.
                    items(uiState.notifications, key = { it.id }) { notification ->
                        NotificationRow(
                            notification = notification,
                            onClick = { openTarget(it) },
                            onActorClick = { actor -> onOpenProfile(actor.id) }
                        )
                        // Every row, the last one included, is followed by a divider.
                        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
                    }
                }
            }
        }
    }
}

@Composable
private fun EmptyNotifications() {
    // Kept inside the list so pull-to-refresh still works on an empty screen.
    Column(
        modifier = Modifier.fillMaxSize().padding(top = 96.dp, start = 24.dp, end = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Box(contentAlignment = Alignment.Center) {
            // There is no content description, so accessibility services skip this decorative
            // icon.
            Icon(Icons.Default.NotificationsNone, contentDescription = null, tint = crushPink, modifier = Modifier.size(48.dp))
        }
        Spacer(Modifier.height(12.dp))
        Text("No notifications yet", style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
        Spacer(Modifier.height(4.dp))
        Text(
            "Follows, likes, comments, matches and messages will show up here.",
            style = MaterialTheme.typography.bodySmall,
            color = crushTextSecondaryLight
        )
    }
}
