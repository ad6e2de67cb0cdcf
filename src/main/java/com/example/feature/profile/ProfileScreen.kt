/*
 * Shows the signed-in user's own profile tab from ProfileViewModel state, using the user passed in
 * by the shell until a full profile loads. A lazy list stacks the header (avatar, counts, details,
 * edit button), an optional gallery strip and a three-column grid of the user's posts, all inside
 * pull-to-refresh. Tapping a post tile stores it as the selected post. The dialog drawn after the
 * Scaffold reads that selection back and sends like and delete to the view model by post id. A new
 * positive profileReselectTrigger value scrolls to the top and refreshes. Settings, logout,
 * followers, following and photo viewing are passed up through callbacks.
 */
package com.example.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.example.core.api.MediaUrlResolver
import com.example.data.model.PostItem
import com.example.data.model.User
import com.example.ui.components.CrushError
import com.example.ui.components.CrushLoading
import com.example.ui.components.CrushOutlinedButton
import com.example.ui.components.CrushUserAvatar
import com.example.ui.theme.CrushPink
import com.example.ui.theme.CrushTextSecondaryLight

/**
 * The own-profile tab of the main shell. [user] is what the shell already knows and is shown until
 * the view model has loaded the full profile.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    user: User?,
    onNavigateToEditProfile: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onLogout: () -> Unit,
    onNavigateToFollowers: (Long, String, String) -> Unit,
    onNavigateToFollowing: (Long, String, String) -> Unit,
    onViewPhoto: (String, String) -> Unit,
    profileReselectTrigger: Long = 0L,
    viewModel: ProfileViewModel = viewModel()
) {
    // collectAsState gathers state for as long as the screen is in composition, whatever the
    // lifecycle state.
    val uiState by viewModel.uiState.collectAsState()
    // Held here rather than inside the list so the reselect effect can scroll it.
    val listState = rememberLazyListState()
    // The loaded profile wins over the passed-in user; when both are null the body falls to the
    // loader or error branches.
    val shownUser = uiState.currentUser ?: user

    // Reselecting the tab scrolls back to the top and reloads; the first value is the initial one.
    LaunchedEffect(profileReselectTrigger) {
        // The effect restarts only when the value changes, so the same value sent twice does
        // nothing. animateScrollToItem suspends until the scroll ends, so the refresh starts once
        // the list is at the top.
        if (profileReselectTrigger > 0L) {
            listState.animateScrollToItem(0)
            viewModel.refresh()
        }
    }

    // The title shows the username with an @ prefix, so a username of "jo" reads "@jo"; with no
    // user or no username it reads "Profile".
    Scaffold(
        modifier = Modifier.testTag("profile_screen"),
        topBar = {
            TopAppBar(
                title = { Text(shownUser?.username?.let { "@$it" } ?: "Profile", fontWeight = FontWeight.Bold) },
                actions = {
                    IconButton(onClick = onNavigateToSettings, modifier = Modifier.testTag("profile_settings_button")) {
                        Icon(Icons.Default.Settings, contentDescription = "Settings")
                    }
                    IconButton(onClick = onLogout, modifier = Modifier.testTag("profile_logout_button")) {
                        Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = "Log out")
                    }
                }
            )
        }
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = uiState.isRefreshing,
            onRefresh = { viewModel.refresh() },
            modifier = Modifier.fillMaxSize().padding(padding)
        ) {
            when {
                // The loader and the error take the screen only when no user is known at all. Once
                // shownUser exists, loading shows through the list and refresh indicator instead.
                // With no user, no load and no error, none of the branches match and the box stays
                // empty.
                shownUser == null && uiState.isLoading -> CrushLoading(
                    modifier = Modifier.align(Alignment.Center),
                    message = "Loading profile..."
                )
                shownUser == null && uiState.errorMessage != null -> CrushError(
                    message = uiState.errorMessage!!,
                    modifier = Modifier.padding(24.dp),
                    onRetry = { viewModel.loadProfileData() }
                )
                shownUser != null -> LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize().testTag("profile_list")
                ) {
                    // Fixed string keys keep the header, gallery and title items stable as the
                    // posts below them change.
                    item(key = "header") {
                        ProfileHeader(
                            user = shownUser,
                            uiState = uiState,
                            onNavigateToEditProfile = onNavigateToEditProfile,
                            onNavigateToFollowers = onNavigateToFollowers,
                            onNavigateToFollowing = onNavigateToFollowing,
                            onViewPhoto = onViewPhoto
                        )
                    }
                    if (uiState.photosList.isNotEmpty()) {
                        item(key = "gallery") {
                            LazyRow(
                                modifier = Modifier.padding(vertical = 8.dp).testTag("profile_gallery"),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 16.dp)
                            ) {
                                // A path the resolver cannot turn into a URL is used as it stands.
                                // The same value is both loaded into the tile and handed to the
                                // photo viewer, with a title built from the user's name.
                                itemsIndexed(uiState.photosList) { index, path ->
                                    val url = MediaUrlResolver.resolve(path) ?: path
                                    AsyncImage(
                                        model = url,
                                        contentDescription = "Gallery photo ${index + 1}",
                                        contentScale = ContentScale.Crop,
                                        modifier = Modifier
                                            .size(96.dp)
                                            .clip(RoundedCornerShape(14.dp))
                                            .background(MaterialTheme.colorScheme.surfaceVariant)
                                            .clickable { onViewPhoto(url, "${shownUser.name ?: "My"}'s Gallery") }
                                    )
                                }
                            }
                        }
                    }
                    item(key = "posts_title") {
                        Text(
                            "Posts",
                            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                        )
                    }
                    // While there are no posts, isPostsLoading decides whether the text reports
                    // loading or an account with no posts.
                    if (uiState.ownPosts.isEmpty()) {
                        item(key = "posts_empty") {
                            Text(
                                if (uiState.isPostsLoading) "Loading posts..." else "No posts yet",
                                color = CrushTextSecondaryLight,
                                modifier = Modifier.fillMaxWidth().padding(24.dp)
                            )
                        }
                    } else {
                        // Own posts in a 3-column grid, three per row.
                        items(uiState.ownPosts.chunked(3), key = { row -> "row_${row.first().id}" }) { row ->
                            Row(Modifier.fillMaxWidth().padding(horizontal = 2.dp)) {
                                // Example: seven posts become rows of 3, 3 and 1. Each row is
                                // keyed by its first post's id, so post ids must be unique for the
                                // row keys to be unique. Tapping a tile calls selectPost, which
                                // sets selectedPost and opens the dialog below.
                                row.forEach { post ->
                                    PostThumbnail(post, Modifier.weight(1f).padding(1.dp)) { viewModel.selectPost(post) }
                                }
                                // Filler spacers keep short rows aligned: a row with one post gets
                                // two spacers, so its tile stays a third of the width instead of
                                // stretching across the row.
                                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog stays open as long as selectedPost is non-null, and dismissing sets it back to
    // null. Like and delete pass only the post id and leave the selection to the view model.
    uiState.selectedPost?.let { post ->
        OwnPostDialog(
            post = post,
            onDismiss = { viewModel.selectPost(null) },
            onLike = { viewModel.toggleLike(post.id) },
            onDelete = { viewModel.deletePost(post.id) }
        )
    }
}

/**
 * Draws the top of the profile from the given user. The three counts come from uiState, not from
 * the user object.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ProfileHeader(
    user: User,
    uiState: ProfileUiState,
    onNavigateToEditProfile: () -> Unit,
    onNavigateToFollowers: (Long, String, String) -> Unit,
    onNavigateToFollowing: (Long, String, String) -> Unit,
    onViewPhoto: (String, String) -> Unit
) {
    // A null name or username becomes an empty string, used both for the text and for the follower
    // and following navigation arguments.
    val name = user.name.orEmpty()
    val username = user.username.orEmpty()
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Tapping the avatar opens the viewer only when the resolver returns a URL for the
            // photo; otherwise the tap does nothing.
            CrushUserAvatar(
                photoUrl = user.profilePhoto,
                name = user.name,
                username = user.username,
                size = 84.dp,
                contentTestTag = "profile_avatar",
                onClick = {
                    MediaUrlResolver.resolve(user.profilePhoto)?.let { onViewPhoto(it, "$name's Photo") }
                }
            )
            Spacer(Modifier.width(16.dp))
            // A count not loaded yet shows a dash rather than 0.
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.SpaceEvenly) {
                // The posts count is clickable like the other counts, but its handler does
                // nothing.
                ProfileStat(uiState.postsCount, "Posts", "profile_posts_count") {}
                ProfileStat(uiState.followersCount, "Followers", "profile_followers_count") {
                    // A missing user id is passed on as 0.
                    onNavigateToFollowers(user.id ?: 0L, name, username)
                }
                ProfileStat(uiState.followingCount, "Following", "profile_following_count") {
                    onNavigateToFollowing(user.id ?: 0L, name, username)
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(name, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
            if (user.isCollegeVerified) {
                Spacer(Modifier.width(4.dp))
                Icon(Icons.Default.Verified, contentDescription = "Verified", tint = CrushPink, modifier = Modifier.size(16.dp))
            }
        }
        if (username.isNotBlank()) Text("@$username", color = CrushTextSecondaryLight)
        // Example: a course of "Biology" and academicYear 2 give "Biology", a separator, then
        // "Year 2". A blank course is dropped, and with neither field the result is empty.
        val academic = listOfNotNull(user.course?.takeIf { it.isNotBlank() }, user.academicYear?.let { "Year $it" })
            .joinToString(" \u2022 ")
        // The college line shows whenever college is non-null; the academic line shows only when
        // the join above produced text.
        listOfNotNull(user.college, academic.takeIf { it.isNotBlank() }).forEach {
            Text(it, style = MaterialTheme.typography.bodySmall, color = CrushTextSecondaryLight)
        }
        if (!user.bio.isNullOrBlank()) {
            Spacer(Modifier.height(8.dp))
            // The isNullOrBlank check smart-casts bio to non-null here.
            Text(user.bio, style = MaterialTheme.typography.bodyMedium)
        }
        if (user.interests.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            // Interest chips wrap onto new lines when they run past the width, with 6 dp gaps both
            // ways.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                user.interests.forEach { interest ->
                    Surface(shape = RoundedCornerShape(16.dp), color = CrushPink.copy(alpha = 0.08f)) {
                        // Each interest gets a leading "#", so "music" is shown as "#music".
                        Text("#$interest", style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp))
                    }
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        CrushOutlinedButton(
            text = "Edit Profile",
            onClick = onNavigateToEditProfile,
            modifier = Modifier.fillMaxWidth().testTag("profile_edit_button")
        )
    }
}

/**
 * Shows one count above its label, and the whole column is the click target.
 */
@Composable
private fun ProfileStat(count: Int?, label: String, tag: String, onClick: () -> Unit) {
    Column(
        modifier = Modifier.clickable(onClick = onClick).padding(6.dp).testTag(tag),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(count?.toString() ?: "\u2013", style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
        Text(label, style = MaterialTheme.typography.bodySmall, color = CrushTextSecondaryLight)
    }
}

@Composable
private fun PostThumbnail(post: PostItem, modifier: Modifier, onClick: () -> Unit) {
    // Only the first media item is used for the tile. When there is none, or the resolver returns
    // null, the caption is shown instead.
    val mediaUrl = post.media.firstOrNull()?.let { MediaUrlResolver.resolve(it.path) }
    // The tile is square: the row weight sets its width and aspectRatio(1f) gives it the same
    // height.
    Box(
        modifier = modifier
            .aspectRatio(1f)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onClick)
            .testTag("profile_post_${post.id}"),
        contentAlignment = Alignment.Center
    ) {
        if (mediaUrl != null) {
            AsyncImage(model = mediaUrl, contentDescription = post.caption, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        } else {
            // A text-only post shows its caption in the tile.
            Text(post.caption, maxLines = 4, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(6.dp))
        }
    }
}

@Composable
private fun OwnPostDialog(post: PostItem, onDismiss: () -> Unit, onLike: () -> Unit, onDelete: () -> Unit) {
    // Tapping outside the dialog and pressing Close both call onDismiss. The like icon and its
    // description follow post.likedByMe as passed in.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("profile_post_dialog"),
        text = {
            Column {
                // The image appears only when the post has media, with a spacer between it and the
                // caption.
                post.media.firstOrNull()?.let { media ->
                    AsyncImage(
                        model = MediaUrlResolver.resolve(media.path),
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(12.dp))
                    )
                    Spacer(Modifier.height(8.dp))
                }
                // A blank caption is left out entirely.
                if (post.caption.isNotBlank()) Text(post.caption)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onLike, modifier = Modifier.testTag("profile_post_like_button")) {
                        Icon(
                            if (post.likedByMe) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                            contentDescription = if (post.likedByMe) "Unlike" else "Like",
                            tint = CrushPink
                        )
                    }
                    Text("${post.likesCount} likes", modifier = Modifier.testTag("profile_post_likes"))
                    // The weighted spacer pushes the delete button to the right end of the row.
                    Spacer(Modifier.weight(1f))
                    IconButton(onClick = onDelete, modifier = Modifier.testTag("profile_post_delete_button")) {
                        Icon(Icons.Default.Delete, contentDescription = "Delete post")
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } }
    )
}
