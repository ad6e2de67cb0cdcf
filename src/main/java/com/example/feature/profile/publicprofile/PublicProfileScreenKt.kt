package com.example.feature.profile.publicprofile

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.data.model.PublicUserProfile

// Top-menu open and close helpers, the dropdown menu items for sharing, reporting, blocking
// and unblocking a user, and the snackbar host of the public profile screen.
fun openTopMenu(topMenuExpanded: MutableState<Boolean>) {
    topMenuExpanded.value = true
}

/**
 * Every item calls this before acting, so the menu is already closed when a dialog opens or the
 * chooser returns.
 */
fun closeTopMenu(topMenuExpanded: MutableState<Boolean>) {
    topMenuExpanded.value = false
}

/**
 * Reading uiState.value during composition makes these items recompose when isSelf or isBlocked
 * change. The ColumnScope receiver matches the content lambda of DropdownMenu.
 */
@Composable
private fun ColumnScope.TopMenuContent(
    profile: PublicUserProfile,
    context: Context,
    viewModel: PublicProfileViewModel,
    topMenuExpanded: MutableState<Boolean>,
    uiState: State<PublicProfileUiState>
) {
    // Always show share
    DropdownMenuItem(
        text = { Text("Share Profile") },
        onClick = {
            closeTopMenu(topMenuExpanded)
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                // The plain-text type with EXTRA_TEXT lets text-sharing apps appear in the
                // chooser.
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, "Check out @${profile.username} on CRUSH \uD83D\uDC97")
            }
            context.startActivity(
                Intent.createChooser(
                    shareIntent,
                    "Share Profile"
                )
            )
        },
        leadingIcon = { Icon(Icons.Default.Share, null) }
    )

    // Skip report/block for self
    if (!uiState.value.isSelf) {
        // Report and block are hidden on the viewer's own profile. Reporting only opens a dialog
        // here.
        DropdownMenuItem(
            text = { Text("Report @${profile.username}") },
            onClick = {
                closeTopMenu(topMenuExpanded)
                viewModel.openReportDialog()
            },
            leadingIcon = { Icon(Icons.Default.Flag, null) }
        )
        // Unblocking acts at once through the view model, while blocking first opens a
        // confirmation dialog. Only one of the two items shows, chosen by isBlocked.
        if (uiState.value.isBlocked) {
            DropdownMenuItem(
                text = { Text("Unblock @${profile.username}") },
                onClick = {
                    closeTopMenu(topMenuExpanded)
                    viewModel.unblockUser()
                },
                leadingIcon = { Icon(Icons.Default.LockOpen, null) }
            )
        } else {
            DropdownMenuItem(
                text = { Text("Block @${profile.username}") },
                onClick = {
                    closeTopMenu(topMenuExpanded)
                    viewModel.openBlockConfirmDialog()
                },
                leadingIcon = { Icon(Icons.Default.Block, null) }
            )
        }
    }
}

@Composable
private fun PublicProfileSnackbarHost(snackbarHostState: SnackbarHostState) {
    SnackbarHost(hostState = snackbarHostState)
}
