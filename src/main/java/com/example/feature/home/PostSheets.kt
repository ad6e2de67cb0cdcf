package com.example.feature.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.core.util.CrushTimeFormatter
import com.example.data.model.PostItem
import com.example.ui.components.CrushUserAvatar

/**
 * Who liked a post. Rows open the liker's profile; a failed load offers Try Again.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PostLikesBottomSheet(
    post: PostItem,
    uiState: HomeFeedUiState,
    onRetry: () -> Unit,
    onNavigateToProfile: (Long) -> Unit,
    onDismiss: () -> Unit
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        dragHandle = PostLikesBottomSheetSingletons.dragHandleBar
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).testTag("likes_sheet")) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Likes", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                IconButton(onClick = onDismiss, content = PostLikesBottomSheetSingletons.closeIconContent)
            }
            val users = uiState.likesResponse?.users.orEmpty()
            when {
                uiState.isLoadingLikes -> Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                uiState.likesError != null -> Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(uiState.likesError)
                    Spacer(Modifier.size(8.dp))
                    Button(onClick = onRetry, content = PostLikesBottomSheetSingletons.tryAgainButtonContent)
                }
                users.isEmpty() -> Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    PostLikesBottomSheetSingletons.heartIconBox()
                    Text("No likes yet")
                }
                else -> LazyColumn(modifier = Modifier.weight(1f, fill = false)) {
                    items(users, key = { it.id }) { liker ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onNavigateToProfile(liker.id) }
                                .padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            CrushUserAvatar(photoUrl = liker.profilePhoto, name = liker.name, username = liker.username, size = 40.dp)
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text(liker.name, fontWeight = FontWeight.SemiBold)
                                Text("@${liker.username}", style = MaterialTheme.typography.bodySmall)
                            }
                            if (liker.isMine) {
                                PostLikesBottomSheetSingletons.youLabel()
                            } else if (liker.isFollowing) {
                                Text("Following", style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.size(24.dp))
        }
    }
}

/**
 * Comments of a post: the list with older pages, delete for deletable comments, and a field to add
 * one.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PostCommentsBottomSheet(
    post: PostItem,
    uiState: HomeFeedUiState,
    onLoadMore: () -> Unit,
    onSubmit: (String) -> Unit,
    onDelete: (Long) -> Unit,
    onDismiss: () -> Unit
) {
    var text by remember(post.id) { mutableStateOf("") }
    val commentsEnabled = uiState.commentsResponse?.commentsEnabled != false && post.commentsEnabled
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).testTag("comments_sheet")) {
            Text("Comments", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            when {
                uiState.isLoadingComments -> Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                uiState.commentsError != null && uiState.commentsList.isEmpty() -> Text(uiState.commentsError, modifier = Modifier.padding(vertical = 16.dp))
                uiState.commentsList.isEmpty() -> Text("No comments yet", modifier = Modifier.padding(vertical = 16.dp))
                else -> LazyColumn(modifier = Modifier.weight(1f, fill = false).testTag("comments_list")) {
                    items(uiState.commentsList, key = { it.id }) { comment ->
                        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.Top) {
                            CrushUserAvatar(photoUrl = comment.user?.profilePhoto, name = comment.user?.name, username = comment.user?.username, size = 34.dp)
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text(
                                    listOfNotNull(comment.user?.username, CrushTimeFormatter.formatRelativeTime(comment.createdAt).takeIf { it.isNotBlank() })
                                        .joinToString(" • "),
                                    style = MaterialTheme.typography.labelMedium,
                                    fontWeight = FontWeight.SemiBold
                                )
                                Text(comment.text, style = MaterialTheme.typography.bodyMedium)
                            }
                            if (comment.canDelete) {
                                if (uiState.deletingCommentId == comment.id) {
                                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                                } else {
                                    IconButton(onClick = { onDelete(comment.id) }) {
                                        Icon(Icons.Default.Delete, contentDescription = "Delete comment")
                                    }
                                }
                            }
                        }
                    }
                    if (uiState.hasMoreComments) {
                        item {
                            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                                if (uiState.isLoadingMoreComments) {
                                    CircularProgressIndicator(Modifier.size(24.dp))
                                } else {
                                    TextButton(onClick = onLoadMore) { Text("Load more comments") }
                                }
                            }
                        }
                    }
                }
            }
            if (commentsEnabled) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = text,
                        onValueChange = { text = it },
                        placeholder = { Text("Add a comment...") },
                        modifier = Modifier.weight(1f).testTag("comment_input")
                    )
                    if (uiState.isSubmittingComment) {
                        CircularProgressIndicator(Modifier.size(24.dp))
                    } else {
                        IconButton(onClick = { onSubmit(text); text = "" }) {
                            Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send comment")
                        }
                    }
                }
            } else {
                Text("Comments are turned off for this post.", style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.size(24.dp))
        }
    }
}
