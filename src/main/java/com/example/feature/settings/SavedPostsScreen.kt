/*
 * Shows the user's saved posts and lets each one be unsaved. State comes from SavedPostsViewModel,
 * and the screen picks one of four bodies from it: a spinner, a full-screen error with retry,
 * empty text, or the list. Errors go to a snackbar only when a list is already on screen. Each
 * SavedPostCard resolves its media paths to URLs and opens the author's profile or a photo through
 * the caller's callbacks. It asks the view model to unsave by post id.
 */
package com.example.feature.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.example.core.api.MediaUrlResolver
import com.example.data.model.PostItem
import com.example.ui.components.CrushButton
import com.example.ui.components.CrushError
import com.example.ui.components.CrushLoading
import com.example.ui.components.CrushUserAvatar
import com.example.ui.theme.crushTextSecondaryLight

/**
 * Posts the user saved. The author opens their profile, a photo opens the viewer on that photo.
 */
@Composable
fun SavedPostsScreen(
    onBack: () -> Unit,
    onOpenProfile: (Long) -> Unit,
    onOpenPhoto: (photos: List<String>, index: Int, title: String) -> Unit,
    viewModel: SavedPostsViewModel = viewModel()
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // remember keeps one host across recompositions, so a snackbar that is showing isn't lost.
    val snackbarHostState = remember { SnackbarHostState() }

    // The effect reruns only when errorMessage changes. Because unsavePost first clears it to
    // null, the same failure text twice in a row still shows twice, going from null to the message
    // each time. With no posts, the error is shown full screen instead.
    LaunchedEffect(uiState.errorMessage) {
        val message = uiState.errorMessage
        if (message != null && uiState.posts.isNotEmpty()) snackbarHostState.showSnackbar(message)
    }

    Scaffold(
        modifier = Modifier.testTag("saved_posts_screen"),
        snackbarHost = { SnackbarHost(snackbarHostState) },
        topBar = { SettingsSubScreenTopBar("Saved posts", onBack) },
        containerColor = MaterialTheme.colorScheme.background
    ) { innerPadding ->
        Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // Order matters. A load that starts while posts are present skips the spinner and
            // keeps the list. An error with posts present falls through to the list and is
            // reported by the snackbar.
            when {
                uiState.isLoading && uiState.posts.isEmpty() ->
                    CrushLoading(modifier = Modifier.align(Alignment.Center), message = "Loading saved posts...")
                // Retry calls loadSavedPosts again, which emits Loading and clears the error,
                // switching this branch back to the spinner.
                uiState.errorMessage != null && uiState.posts.isEmpty() ->
                    CrushError(
                        message = uiState.errorMessage ?: "Unable to load saved posts.",
                        modifier = Modifier.align(Alignment.Center).padding(24.dp),
                        onRetry = { viewModel.loadSavedPosts() }
                    )
                uiState.posts.isEmpty() ->
                    Text(
                        "No saved posts yet.",
                        color = crushTextSecondaryLight,
                        modifier = Modifier.align(Alignment.Center).testTag("saved_posts_empty")
                    )
                else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Keying by post id keeps each row's state tied to its post when an unsaved
                    // post is removed from the middle of the list.
                    items(uiState.posts, key = { it.id }) { post ->
                        SavedPostCard(
                            post = post,
                            isUnsaving = post.id in uiState.unsavingPostIds,
                            onOpenProfile = onOpenProfile,
                            onOpenPhoto = onOpenPhoto,
                            onUnsave = { viewModel.unsavePost(post.id) }
                        )
                        // A divider follows every card, the last one included.
                        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
                    }
                }
            }
        }
    }
}

@Composable
private fun SavedPostCard(
    post: PostItem,
    isUnsaving: Boolean,
    onOpenProfile: (Long) -> Unit,
    onOpenPhoto: (photos: List<String>, index: Int, title: String) -> Unit,
    onUnsave: () -> Unit
) {
    val author = post.author
    // The name falls back to the username, then to a fixed placeholder, so the header never shows
    // an empty name.
    val authorName = author?.name ?: author?.username ?: "CRUSH Student"
    // Media whose path resolves to null are dropped, and the photo index used below counts only
    // the kept URLs: with media a, b, c and b unresolved, tapping c sends index 1 of a two-item
    // list.
    val photoUrls = post.media.mapNotNull { MediaUrlResolver.resolve(it.path) }

    Column(modifier = Modifier.fillMaxWidth().padding(16.dp).testTag("saved_post_${post.id}")) {
        // The row is clickable only when the author has an id; without an author or id it stays
        // inert.
        Row(
            modifier = Modifier
                .clickable(enabled = author?.id != null) { author?.id?.let(onOpenProfile) }
                .testTag("saved_post_author_${post.id}"),
            verticalAlignment = Alignment.CenterVertically
        ) {
            CrushUserAvatar(photoUrl = author?.profilePhoto, name = authorName, username = author?.username, size = 36.dp)
            Spacer(Modifier.width(10.dp))
            Column {
                Text(authorName, style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold))
                author?.username?.let {
                    Text("@$it", style = MaterialTheme.typography.labelSmall, color = crushTextSecondaryLight)
                }
            }
        }
        // A blank caption and an empty photo list each omit their 8dp spacer along with the
        // content, so no gaps are left.
        if (post.caption.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(post.caption, style = MaterialTheme.typography.bodyMedium)
        }
        if (photoUrls.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each thumbnail is a fixed 120dp square cropped to fill, with descriptions
                // numbered from 1. The row scrolls sideways when thumbnails exceed the width, and
                // a tap sends the whole resolved list, the tapped index and the author name to the
                // viewer.
                photoUrls.forEachIndexed { index, url ->
                    AsyncImage(
                        model = url,
                        contentDescription = "Photo ${index + 1}",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .size(120.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .clickable { onOpenPhoto(photoUrls, index, authorName) }
                            .testTag("saved_post_photo_${post.id}_$index")
                    )
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The counts text takes the remaining width, so the 110dp Unsave button stays at the
            // right end.
            Text(
                "${post.likesCount} likes · ${post.commentsCount} comments",
                style = MaterialTheme.typography.labelMedium,
                color = crushTextSecondaryLight,
                modifier = Modifier.weight(1f)
            )
            // isLoading shows progress for posts in unsavingPostIds, and a second unsave of the
            // same id is also ignored by the view model.
            CrushButton(
                text = "Unsave",
                onClick = onUnsave,
                modifier = Modifier.width(110.dp),
                isLoading = isUnsaving,
                isPrimary = false,
                testTag = "unsave_${post.id}"
            )
        }
    }
}
