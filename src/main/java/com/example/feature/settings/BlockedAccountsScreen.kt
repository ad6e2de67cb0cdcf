/*
 * Lists blocked accounts and lets each one be unblocked. The state picks one of four bodies,
 * tested in order: a spinner while a load runs with nothing listed, a full-screen error with
 * retry, an empty-list text, or the list. Messages that should not replace the list go to a
 * snackbar, and the view model clears its message fields after each one is shown. Each row's busy
 * state comes from the set of IDs being unblocked, so several rows can be busy at once.
 */
package com.example.feature.settings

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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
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
import com.example.data.model.BlockedUserItem
import com.example.ui.components.CrushButton
import com.example.ui.components.CrushError
import com.example.ui.components.CrushLoading
import com.example.ui.components.CrushUserAvatar
import com.example.ui.theme.crushTextSecondaryLight

@Composable
fun BlockedAccountsScreen(
    onNavigateBack: () -> Unit,
    viewModel: BlockedAccountsViewModel = viewModel()
) {
    // Lifecycle-aware collection stops reading state while the screen is below the started state.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on both messages, so the effect restarts when either one changes. If both are set, the
    // success message is chosen. showSnackbar suspends until the snackbar is dismissed or times
    // out; only then does dismissMessage clear both fields, so a later identical message counts as
    // a new key.
    LaunchedEffect(uiState.errorMessage, uiState.successMessage) {
        // A load error with nothing listed is shown full screen instead.
        val message = uiState.successMessage ?: uiState.errorMessage.takeIf { uiState.blockedUsers.isNotEmpty() }
        // With an empty list and an error, the message here is null. The error is then left in
        // state for the full-screen branch and is never cleared by this effect.
        if (message != null) {
            snackbarHostState.showSnackbar(message)
            viewModel.dismissMessage()
        }
    }

    Scaffold(
        modifier = Modifier.testTag("blocked_accounts_screen"),
        snackbarHost = { SnackbarHost(snackbarHostState) },
        topBar = { SettingsSubScreenTopBar("Blocked accounts", onNavigateBack) },
        containerColor = MaterialTheme.colorScheme.background
    ) { innerPadding ->
        Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            when {
                // The spinner replaces the body only when nothing is listed. A reload with rows
                // already on screen keeps showing the list.
                uiState.isLoading && uiState.blockedUsers.isEmpty() ->
                    CrushLoading(modifier = Modifier.align(Alignment.Center), message = "Loading blocked accounts...")
                // Retry calls loadBlockedUsers again. Its Loading result clears the error, which
                // moves the screen to the spinner branch.
                uiState.errorMessage != null && uiState.blockedUsers.isEmpty() ->
                    CrushError(
                        message = uiState.errorMessage ?: "Unable to load blocked accounts.",
                        modifier = Modifier.align(Alignment.Center).padding(24.dp),
                        onRetry = { viewModel.loadBlockedUsers() }
                    )
                // This is reached when a load succeeds with no rows, or when the last listed user
                // has been unblocked.
                uiState.blockedUsers.isEmpty() ->
                    Text(
                        "You haven't blocked anyone.",
                        color = crushTextSecondaryLight,
                        modifier = Modifier.align(Alignment.Center).testTag("blocked_accounts_empty")
                    )
                else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Keying rows by user id keeps each remaining row's state when one row is
                    // removed from the middle of the list.
                    items(uiState.blockedUsers, key = { it.id }) { user ->
                        BlockedAccountRow(
                            user = user,
                            isUnblocking = user.id in uiState.unblockingUserIds,
                            onUnblock = { viewModel.unblockUser(user) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Each row shows an avatar, a text column that takes the remaining width, and a fixed-width
 * unblock button.
 */
@Composable
private fun BlockedAccountRow(user: BlockedUserItem, isUnblocking: Boolean, onUnblock: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CrushUserAvatar(photoUrl = user.profilePhoto, name = user.name, username = user.username, size = 46.dp)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all the space the avatar and the 110 dp button leave,
        // keeping the button at the end.
        Column(modifier = Modifier.weight(1f)) {
            Text(user.name, style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold))
            Text("@${user.username}", style = MaterialTheme.typography.bodySmall, color = crushTextSecondaryLight)
            // The relative-time line is shown only when blockedAt is present.
            user.blockedAt?.let {
                Text(
                    "Blocked ${CrushTimeFormatter.formatRelativeTime(it)}",
                    style = MaterialTheme.typography.labelSmall,
                    color = crushTextSecondaryLight
                )
            }
        }
        // The button shows loading while this user's id is in unblockingUserIds; the view model
        // ignores taps during that time.
        CrushButton(
            text = "Unblock",
            onClick = onUnblock,
            modifier = Modifier.width(110.dp),
            isLoading = isUnblocking,
            isPrimary = false,
            testTag = "unblock_${user.id}"
        )
    }
}
