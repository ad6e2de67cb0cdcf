/*
 * Builds the Home tab from HomeFeedViewModel's single uiState. The screen reads that state,
 * renders the stories tray and the feed list, and sends every user action back as a ViewModel
 * call; navigation leaves through the callbacks the caller passes in. Fields of that state choose
 * which feed row appears (loading, error, empty or posts) and which sheet or dialog sits on top,
 * so the ViewModel decides and this code only reflects it. Stories open by handing the groups to
 * StorySessionState before navigating, and sharing goes out through the system share chooser.
 */
package com.example.feature.home

import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.data.model.PostItem
import com.example.data.model.StoryUserGroup
import com.example.data.model.User
import com.example.feature.story.StorySessionState
import com.example.ui.components.CrushError
import com.example.ui.components.CrushLoading
import com.example.ui.components.CrushUserAvatar
import com.example.ui.theme.CrushPink

/**
 * The Home tab: top bar with message and notification badges, the stories tray and the feed, with
 * pull to refresh and older pages loaded near the end of the list. Reselecting the tab scrolls to
 * the top, or refreshes when already there.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    user: User?,
    homeReselectTrigger: Long,
    onRefreshBadges: () -> Unit,
    onNavigateToMessages: () -> Unit,
    onNavigateToNotifications: () -> Unit,
    onNavigateToCreatePost: () -> Unit,
    onNavigateToCreateStory: () -> Unit,
    onNavigateToStoryViewer: () -> Unit,
    onNavigateToProfile: (Long) -> Unit,
    onViewPhoto: (List<String>, Int, String) -> Unit,
    notificationUnreadCount: Int,
    messageUnreadCount: Int,
    modifier: Modifier = Modifier,
    viewModel: HomeFeedViewModel = viewModel()
) {
    // collectAsState recomposes on every new state, and every read below uses this snapshot.
    val uiState by viewModel.uiState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    // One list state is shared by the reselect effect, the near-end check and the LazyColumn,
    // which is why it is created here.
    val listState = rememberLazyListState()
    val context = LocalContext.current
    // The shell's user stands in until the feed's own user request answers.
    val currentUser = uiState.currentUser ?: user

    // Keyed on the trigger value, so each new value runs this once, and values of 0 or below do
    // nothing. When the list is away from the top (any item but the first leads, or the first is
    // scrolled more than 60 px), a reselect only scrolls back. At the top it refreshes the feed
    // and the badges instead. For example, index 0 with offset 40 refreshes, while offset 80
    // scrolls.
    LaunchedEffect(homeReselectTrigger) {
        if (homeReselectTrigger > 0L) {
            if (listState.firstVisibleItemIndex != 0 || listState.firstVisibleItemScrollOffset > 60) {
                listState.animateScrollToItem(0)
            } else {
                viewModel.refreshFeed()
                onRefreshBadges()
            }
        }
    }

    // Keyed on the message, so a new message cancels the one being shown. showSnackbar suspends
    // until the snackbar is dismissed or times out, and only then is the message cleared. Clearing
    // it first would change the key to null and cancel the snackbar at once.
    LaunchedEffect(uiState.snackbarMessage) {
        uiState.snackbarMessage?.let { msg ->
            snackbarHostState.showSnackbar(msg)
            viewModel.clearSnackbar()
        }
    }

    // Older posts are asked for when the last post comes into view.
    val nearEnd by remember {
        derivedStateOf {
            // Index of the last item on screen, or 0 while nothing is laid out.
            val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            // Counts every list item, including the stories tray and any loading row. With the
            // tray plus 10 posts (11 items), this turns true once index 9 is visible. An empty
            // list also makes it true (0 >= -2), which is why the effect below also checks posts.
            lastVisible >= listState.layoutInfo.totalItemsCount - 2
        }
    }
    // posts.size is a key so that when a page arrives while the end is still on screen, the effect
    // runs again and asks for the next page. nearEnd alone would stay true and not rerun it.
    LaunchedEffect(nearEnd, uiState.posts.size) {
        if (nearEnd && uiState.posts.isNotEmpty()) viewModel.loadNextPage()
    }

    // The groups and the start index are handed to StorySessionState before navigating to the
    // viewer.
    val openStories: (List<StoryUserGroup>, Int) -> Unit = { groups, index ->
        StorySessionState.launch(groups, index)
        onNavigateToStoryViewer()
    }

    Scaffold(
        modifier = modifier.fillMaxSize().testTag("home_screen"),
        topBar = {
            TopAppBar(
                title = { Text("CRUSH", fontWeight = FontWeight.Bold, color = CrushPink) },
                actions = {
                    IconButton(onClick = onNavigateToCreatePost) {
                        Icon(Icons.Default.Add, contentDescription = "Create post")
                    }
                    IconButton(onClick = onNavigateToNotifications) {
                        BadgedBox(badge = { if (notificationUnreadCount > 0) Badge { Text(notificationUnreadCount.toString()) } }) {
                            Icon(Icons.Default.Notifications, contentDescription = "Notifications")
                        }
                    }
                    IconButton(onClick = onNavigateToMessages) {
                        BadgedBox(badge = { if (messageUnreadCount > 0) Badge { Text(messageUnreadCount.toString()) } }) {
                            Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Messages")
                        }
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = uiState.isRefreshing,
            onRefresh = {
                viewModel.refreshFeed()
                onRefreshBadges()
            },
            modifier = Modifier.fillMaxSize().padding(padding)
        ) {
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize().testTag("home_feed_list"),
                contentPadding = PaddingValues(bottom = 16.dp)
            ) {
                // The tray is always the first item, whatever the feed state, so stories stay
                // reachable while the feed loads, fails or is empty.
                item(key = "stories_tray") {
                    StoriesTray(
                        uiState = uiState,
                        currentUser = currentUser,
                        onOpenMyStory = { myStory -> openStories(listOf(myStory), 0) },
                        onOpenGroup = { index -> openStories(uiState.storyGroups, index) },
                        onCreateStory = onNavigateToCreateStory
                    )
                    HorizontalDivider()
                }
                when {
                    // The order matters. The loading, error and empty rows apply only while there
                    // are no posts, so a reload or a failure keeps the posts already shown.
                    uiState.isLoadingInitial && uiState.posts.isEmpty() -> item(key = "loading") {
                        Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                            CrushLoading(message = "Loading your feed...")
                        }
                    }
                    // errorMessage is read again inside the item lambda, where it is not
                    // smart-cast, hence the empty-string fallback.
                    uiState.errorMessage != null && uiState.posts.isEmpty() -> item(key = "error") {
                        CrushError(
                            message = uiState.errorMessage ?: "",
                            onRetry = { viewModel.loadInitialFeed() },
                            modifier = Modifier.padding(16.dp)
                        )
                    }
                    // Reached only when there is no initial load and no error, so it marks a feed
                    // that loaded with zero posts.
                    uiState.posts.isEmpty() -> item(key = "empty") {
                        Column(
                            Modifier.fillMaxWidth().padding(32.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text("No posts yet", style = MaterialTheme.typography.titleMedium)
                            Spacer(Modifier.size(12.dp))
                            Button(onClick = onNavigateToCreatePost) { Text("Create a post") }
                        }
                    }
                    else -> items(uiState.posts, key = { it.id }) { post ->
                        PostCard(
                            post = post,
                            currentUser = currentUser,
                            onLike = { viewModel.toggleLike(post) },
                            onComment = { viewModel.openComments(post) },
                            onShare = { sharePost(context, post) },
                            onSave = { viewModel.toggleSave(post) },
                            onReport = { viewModel.openReportDialog(post) },
                            onViewPhoto = onViewPhoto,
                            onLikesClick = { viewModel.openLikes(post) },
                            onDelete = { viewModel.openDeleteDialog(post) },
                            onAuthorClick = onNavigateToProfile
                        )
                        HorizontalDivider()
                    }
                }
                // Placed after the when, so the spinner is the last row and counts toward the
                // totalItemsCount that nearEnd uses.
                if (uiState.isLoadingMore) {
                    item(key = "loading_more") {
                        Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(Modifier.size(28.dp))
                        }
                    }
                }
            }
        }
    }

    // Each sheet or dialog shows while its post field in the state is non-null and closes through
    // a ViewModel call that clears that field. Comments can be submitted both from this sheet and
    // from the dialog below.
    uiState.activeCommentsPost?.let { post ->
        PostCommentsBottomSheet(
            post = post,
            uiState = uiState,
            onLoadMore = { viewModel.loadMoreComments() },
            onSubmit = { text -> viewModel.submitComment(post.id, text) },
            onDelete = { commentId -> viewModel.deleteComment(post.id, commentId) },
            onDismiss = { viewModel.closeComments() }
        )
    }
    // Opening a profile from the likes list closes the sheet before navigating.
    uiState.activeLikesPost?.let { post ->
        PostLikesBottomSheet(
            post = post,
            uiState = uiState,
            onRetry = { viewModel.openLikes(post) },
            onNavigateToProfile = { id ->
                viewModel.closeLikes()
                onNavigateToProfile(id)
            },
            onDismiss = { viewModel.closeLikes() }
        )
    }
    // The busy flag is true while this post's id is in the in-flight set, so the dialog can
    // reflect a pending submit.
    uiState.activeCommentPost?.let { post ->
        AddCommentDialog(
            post,
            post.id in uiState.inFlightCommentPostIds,
            { viewModel.closeCommentDialog() },
            { text -> viewModel.submitComment(post.id, text) }
        )
    }
    uiState.activeDeletePost?.let { post ->
        DeletePostConfirmationDialog(
            post,
            post.id in uiState.inFlightDeletePostIds,
            { viewModel.closeDeleteDialog() },
            { viewModel.confirmDeletePost(post.id) }
        )
    }
    uiState.activeReportPost?.let { post ->
        ReportPostDialog(
            post,
            post.id in uiState.inFlightReportPostIds,
            { viewModel.closeReportDialog() },
            { reason, details -> viewModel.submitReport(post.id, reason, details) }
        )
    }
}

/**
 * "Your story" first (opens the own stories, or the composer when there are none), then the other
 * users' groups with a pink ring while they hold unseen stories.
 */
@Composable
private fun StoriesTray(
    uiState: HomeFeedUiState,
    currentUser: User?,
    onOpenMyStory: (StoryUserGroup) -> Unit,
    onOpenGroup: (Int) -> Unit,
    onCreateStory: () -> Unit
) {
    // Own bubble first, then a spinner only while no groups exist yet, then one bubble per group,
    // so a refresh keeps the existing bubbles on screen.
    LazyRow(
        modifier = Modifier.fillMaxWidth().testTag("stories_tray"),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item(key = "my_story") {
            // myStory decides both the ring and what a tap does. When there is no story, the photo
            // falls back to the user's profile photo.
            val myStory = uiState.myStory
            StoryBubble(
                label = "Your story",
                photoUrl = myStory?.profilePhoto ?: currentUser?.profilePhoto,
                name = currentUser?.name,
                ringed = myStory != null,
                onClick = { if (myStory != null) onOpenMyStory(myStory) else onCreateStory() }
            )
        }
        if (uiState.isStoriesLoading && uiState.storyGroups.isEmpty()) {
            item(key = "stories_loading") { CircularProgressIndicator(Modifier.size(24.dp).padding(top = 20.dp)) }
        }
        // Keys are built from userId, so each user must appear once, since LazyRow requires unique
        // keys. The index rather than the group is passed up, and openStories pairs it with the
        // full group list.
        items(uiState.storyGroups.size, key = { "story_${uiState.storyGroups[it].userId}" }) { index ->
            val group = uiState.storyGroups[index]
            StoryBubble(
                label = group.name,
                photoUrl = group.profilePhoto,
                name = group.name,
                ringed = group.hasUnviewed,
                onClick = { onOpenGroup(index) }
            )
        }
    }
}

/**
 * A fixed 68 dp width and a one-line ellipsized label keep the bubbles evenly spaced whatever the
 * name length.
 */
@Composable
private fun StoryBubble(label: String, photoUrl: String?, name: String?, ringed: Boolean, onClick: () -> Unit) {
    Column(
        modifier = Modifier.width(68.dp).clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CrushUserAvatar(
            photoUrl = photoUrl,
            name = name,
            size = 62.dp,
            border = if (ringed) BorderStroke(2.dp, CrushPink) else null
        )
        Text(label, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

private fun sharePost(context: android.content.Context, post: PostItem) {
    val sendIntent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        val by = post.author?.username?.let { " by @$it" } ?: ""
        putExtra(Intent.EXTRA_TEXT, "Check out this post$by on CRUSH 💗\n${post.caption}".trim())
    }
    // createChooser shows the app picker every time rather than reusing a default target.
    context.startActivity(Intent.createChooser(sendIntent, "Share Post"))
}
