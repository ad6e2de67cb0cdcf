package com.example.feature.profile.follow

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.core.api.MediaUrlResolver
import com.example.data.model.FollowListMode
import com.example.data.model.FollowUserItem
import com.example.ui.components.CrushButton
import com.example.ui.components.CrushError
import com.example.ui.components.CrushLoading
import com.example.ui.components.CrushOutlinedButton
import com.example.ui.components.CrushUserAvatar
import com.example.ui.theme.CrushPink
import com.example.ui.theme.CrushTextSecondaryLight

/**
 * The followers or following list of one user, with a local search and a follow toggle per row.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FollowersFollowingScreen(
    mode: FollowListMode,
    targetUserId: Long,
    targetDisplayName: String,
    targetUsername: String,
    onBack: () -> Unit,
    onNavigateToProfile: (Long) -> Unit,
    onOpenPhotoViewer: (String?, String) -> Unit,
    viewModel: FollowersFollowingViewModel = viewModel()
) {
    val state by viewModel.uiState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }

    LaunchedEffect(mode, targetUserId) {
        viewModel.init(mode, targetUserId, targetDisplayName, targetUsername)
    }
    LaunchedEffect(state.snackbarMessage) {
        state.snackbarMessage?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearSnackbar()
        }
    }

    Scaffold(
        modifier = Modifier.testTag("follow_list_screen"),
        topBar = {
            TopAppBar(
                title = { Text(state.title, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = { IconButton(onClick = onBack, content = backIcon) }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            OutlinedTextField(
                value = state.searchQuery,
                onValueChange = viewModel::setSearchQuery,
                placeholder = searchPlaceholder,
                leadingIcon = searchIcon,
                trailingIcon = if (state.searchQuery.isNotEmpty()) {
                    { IconButton(onClick = { viewModel.setSearchQuery("") }, content = clearSearchIcon) }
                } else null,
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).testTag("follow_list_search")
            )
            val users = state.filteredUsers
            when {
                state.isLoading && state.users.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CrushLoading(message = null)
                }
                state.errorMessage != null && state.users.isEmpty() -> CrushError(
                    message = state.errorMessage!!,
                    modifier = Modifier.padding(16.dp),
                    onRetry = { viewModel.loadUsers() }
                )
                users.isEmpty() -> Column(
                    Modifier.fillMaxSize().padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    emptyListIcon()
                    Spacer(Modifier.height(8.dp))
                    Text(
                        if (state.searchQuery.isNotBlank()) "No students match your search" else "No students here yet",
                        color = CrushTextSecondaryLight,
                        modifier = Modifier.testTag("follow_list_empty")
                    )
                }
                else -> LazyColumn(Modifier.fillMaxSize().testTag("follow_list")) {
                    items(users, key = { it.id }) { user ->
                        FollowUserRow(
                            user = user,
                            isSelf = user.id == state.currentUserId,
                            inFlight = user.id in state.inFlightUserIds,
                            onClick = { onNavigateToProfile(user.id) },
                            onAvatarClick = { onOpenPhotoViewer(MediaUrlResolver.resolve(user.profilePhoto), user.name) },
                            onToggleFollow = { viewModel.toggleFollow(user) }
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun FollowUserRow(
    user: FollowUserItem,
    isSelf: Boolean,
    inFlight: Boolean,
    onClick: () -> Unit,
    onAvatarClick: () -> Unit,
    onToggleFollow: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .testTag("follow_row_${user.id}"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CrushUserAvatar(photoUrl = user.profilePhoto, name = user.name, username = user.username, size = 48.dp, onClick = onAvatarClick)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(user.name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (user.isCollegeVerified) {
                    Icon(Icons.Default.Verified, contentDescription = "Verified", tint = CrushPink, modifier = Modifier.padding(start = 4.dp).size(14.dp))
                }
            }
            Text("@${user.username}", style = MaterialTheme.typography.bodySmall, color = CrushTextSecondaryLight)
            val detail = listOfNotNull(user.college, user.course).joinToString(" \u2022 ")
            if (detail.isNotBlank()) Text(detail, style = MaterialTheme.typography.bodySmall, color = CrushTextSecondaryLight, maxLines = 1)
        }
        // No follow button on the viewer's own row.
        if (!isSelf) {
            if (user.isFollowing) {
                CrushOutlinedButton(text = "Following", onClick = onToggleFollow, enabled = !inFlight, modifier = Modifier.width(116.dp).testTag("follow_toggle_${user.id}"))
            } else {
                CrushButton(text = "Follow", onClick = onToggleFollow, enabled = !inFlight, modifier = Modifier.width(116.dp).testTag("follow_toggle_${user.id}"))
            }
        }
    }
}
