/*
 * Draws the story viewer from StoryViewerViewModel state and forwards every gesture and button
 * press to it. initialize runs once with the groups passed in. From then on the view model owns
 * the indices, progress, pause, like, delete and sheet flags, and the screen only reads uiState.
 * Effects turn isFinished into onClose and each errorMessage into a snackbar that is then cleared.
 * Videos report their real duration through onVideoReady, and two tap zones drive previous, next
 * and pause.
 */
package com.example.feature.story

import android.net.Uri
import android.widget.FrameLayout
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.example.core.util.CrushTimeFormatter
import com.example.data.model.StoryEngagementUser
import com.example.data.model.StoryItem
import com.example.data.model.StoryUserGroup
import com.example.ui.components.CrushUserAvatar
import com.example.ui.theme.CrushPink

/**
 * Full-screen stories: progress bars, author header, the story itself, tap left/right for the
 * previous/next story, press and hold to pause. Viewers can like; the owner sees views and likes
 * and can delete. Reaching the end closes the viewer.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StoryViewerScreen(
    groups: List<StoryUserGroup>,
    initialGroupIndex: Int,
    initialStoryIndex: Int,
    onClose: () -> Unit,
    onProfileClick: (Long) -> Unit,
    onRefresh: () -> Unit,
    viewModel: StoryViewerViewModel = viewModel()
) {
    val uiState by viewModel.uiState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on Unit, so initialize runs once while the screen stays composed. New values of the
    // groups or index parameters after that are not passed on.
    LaunchedEffect(Unit) {
        viewModel.initialize(groups, initialGroupIndex, initialStoryIndex)
    }
    // isFinished starts false, so the first run does nothing. onClose fires when the flag turns
    // true.
    LaunchedEffect(uiState.isFinished) {
        if (uiState.isFinished) onClose()
    }
    // showSnackbar suspends until the bar goes away, and then clearSnackbar empties the message so
    // the same text can show again later. A different message arriving first restarts this effect,
    // which cancels the bar on screen.
    LaunchedEffect(uiState.errorMessage) {
        uiState.errorMessage?.let { msg ->
            snackbarHostState.showSnackbar(msg)
            viewModel.clearSnackbar()
        }
    }

    // Both come from the state's getters and are null when an index is out of range, for example
    // before initialize has filled the groups.
    val group = uiState.currentGroup
    val story = uiState.currentStory

    Scaffold(
        modifier = Modifier.fillMaxSize().testTag("story_viewer_screen"),
        containerColor = Color.Black,
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding).background(Color.Black)) {
            if (story != null) {
                // key(story.id) gives each story a fresh StoryContent, so the remembered VideoView
                // reference and the pause effect of one story are not reused by the next.
                key(story.id) {
                    StoryContent(story, isPaused = uiState.isPaused, onVideoReady = { viewModel.onVideoReady(it) })
                }
            } else if (uiState.isLoading) {
                // The spinner shows only while loading with no current story. With neither, only
                // the controls are drawn.
                CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color.White)
            }

            // Left third goes back, the rest goes forward; holding anywhere pauses.
            Row(Modifier.fillMaxSize()) {
                // Weights of 1 and 2 split the width into thirds; on a 360dp-wide screen the left
                // 120dp go back. The Row is drawn after the content, so it sits on top of it and
                // receives the taps.
                Box(Modifier.weight(1f).fillMaxHeight().testTag("story_previous").storyTaps(viewModel) { viewModel.advancePrevious() })
                Box(Modifier.weight(2f).fillMaxHeight().testTag("story_next").storyTaps(viewModel) { viewModel.advanceNext() })
            }

            // Drawn after the tap zones, so the author row and the close button get their own
            // clicks instead of the zones beneath them.
            Column(Modifier.fillMaxWidth().statusBarsPadding().padding(8.dp)) {
                if (group != null) {
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.fillMaxWidth()) {
                        // Draws one bar per story in the group. Earlier stories are full, the
                        // current one shows storyProgress, and later ones are empty. With 3
                        // stories and index 1, the bars read 1, progress, 0.
                        group.stories.forEachIndexed { index, _ ->
                            val progress = when {
                                index < uiState.currentStoryIndex -> 1f
                                index == uiState.currentStoryIndex -> uiState.storyProgress
                                else -> 0f
                            }
                            LinearProgressIndicator(
                                progress = { progress },
                                modifier = Modifier.weight(1f),
                                color = Color.White,
                                trackColor = Color.White.copy(alpha = 0.3f)
                            )
                        }
                    }
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                    ) {
                        // Tapping the author's name or avatar passes group.userId to
                        // onProfileClick.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.weight(1f).clickable { onProfileClick(group.userId) }
                        ) {
                            CrushUserAvatar(photoUrl = group.profilePhoto, name = group.name, username = group.username, size = 36.dp)
                            Spacer(Modifier.width(8.dp))
                            Text(group.name, color = Color.White, fontWeight = FontWeight.SemiBold)
                            Spacer(Modifier.width(8.dp))
                            // story is null here when the group has no story at the current index;
                            // the formatter then receives null.
                            Text(
                                CrushTimeFormatter.formatRelativeTime(story?.createdAt),
                                color = Color.White.copy(alpha = 0.7f),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // Closes directly through the callback, without setting isFinished.
                        IconButton(onClick = onClose) {
                            Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.White)
                        }
                    }
                }
            }

            if (story != null) {
                Row(
                    modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The owner sees the view count and a delete button, and everyone else sees
                    // the like button. The choice follows isCurrentStoryOwner.
                    if (uiState.isCurrentStoryOwner) {
                        TextButton(onClick = { viewModel.openEngagementSheet() }) {
                            Icon(Icons.Default.Visibility, contentDescription = null, tint = Color.White)
                            Spacer(Modifier.width(6.dp))
                            // The count comes from the story item. The sheet opened here loads its
                            // own engagement numbers.
                            Text("${story.viewsCount} views", color = Color.White)
                        }
                        Spacer(Modifier.weight(1f))
                        IconButton(onClick = { viewModel.showDeleteConfirmation() }) {
                            Icon(Icons.Default.Delete, contentDescription = "Delete story", tint = Color.White)
                        }
                    } else {
                        Spacer(Modifier.weight(1f))
                        Text("${story.likesCount}", color = Color.White)
                        // Disabled while isLiking, so no second like request starts while one is
                        // running.
                        IconButton(onClick = { viewModel.toggleLike() }, enabled = !uiState.isLiking) {
                            // The icon, its description and its tint all follow likedByMe.
                            Icon(
                                if (story.likedByMe) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                                contentDescription = if (story.likedByMe) "Unlike story" else "Like story",
                                tint = if (story.likedByMe) CrushPink else Color.White
                            )
                        }
                    }
                }
            }
        }
    }

    // The sheet shows exactly one of a spinner, an error text or the loaded lists, checked in that
    // order. With none of them set, it shows only the bottom spacer.
    if (uiState.showEngagementSheet) {
        ModalBottomSheet(onDismissRequest = { viewModel.closeEngagementSheet() }) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).testTag("story_engagement_sheet")) {
                val engagement = uiState.engagement
                when {
                    uiState.isLoadingEngagement -> CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
                    uiState.engagementErrorMessage != null -> Text(uiState.engagementErrorMessage ?: "")
                    // Capped at 480dp so a long list scrolls inside the sheet.
                    engagement != null -> LazyColumn(Modifier.heightIn(max = 480.dp)) {
                        item { Text("Viewers (${engagement.viewsCount})", fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = 8.dp)) }
                        // The "v" and "l" prefixes keep keys unique, because one user can appear
                        // both as a viewer and as a liker, and LazyColumn keys must not repeat
                        // within one list.
                        items(engagement.viewers, key = { "v${it.id}" }) { EngagementRow(it) }
                        item { Text("Likes (${engagement.likesCount})", fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = 8.dp)) }
                        items(engagement.likers, key = { "l${it.id}" }) { EngagementRow(it) }
                    }
                }
                Spacer(Modifier.size(24.dp))
            }
        }
    }

    // The dialog stays up while the delete runs; onRefresh is handed to the view model as
    // onDeleted.
    if (uiState.showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { viewModel.hideDeleteConfirmation() },
            title = { Text("Delete story?") },
            text = { Text("This story will be removed for everyone.") },
            confirmButton = {
                TextButton(onClick = { viewModel.confirmDeleteStory(onDeleted = onRefresh) }, enabled = !uiState.isDeleting) {
                    // While isDeleting is set, the button is disabled and shows a small spinner in
                    // place of "Delete".
                    if (uiState.isDeleting) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text("Delete")
                }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.hideDeleteConfirmation() }) { Text("Cancel") }
            }
        )
    }
}

/** A tap runs onTap; a press pauses the story until released. */
private fun Modifier.storyTaps(viewModel: StoryViewerViewModel, onTap: () -> Unit): Modifier =
    pointerInput(Unit) {
        // onPress runs for every press, quick taps included, so a tap also pauses briefly before
        // onTap. tryAwaitRelease returns on release and also when the press is cancelled, so
        // setPaused(false) follows either way. pointerInput(Unit) keeps one gesture coroutine
        // across recompositions, holding the viewModel and onTap from the first composition.
        detectTapGestures(
            onPress = {
                viewModel.setPaused(true)
                tryAwaitRelease()
                viewModel.setPaused(false)
            },
            // A long hold only pauses; its release does not count as a tap.
            onLongPress = { },
            onTap = { onTap() }
        )
    }

/**
 * Picks how the story is drawn. Video is checked first, then text, and anything else is loaded as
 * an image from mediaUrl and fitted inside the screen.
 */
@Composable
private fun StoryContent(story: StoryItem, isPaused: Boolean, onVideoReady: (Long) -> Unit) {
    when {
        story.isVideo -> {
            // Holds the VideoView built by the factory so the pause effect below can reach it.
            val videoViewRef = remember { mutableStateOf<VideoView?>(null) }
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    VideoView(ctx).apply {
                        layoutParams = FrameLayout.LayoutParams(
                            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                            android.view.ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        // A story without mediaUrl gets no video source, so onVideoReady is not
                        // called for it.
                        story.mediaUrl?.let { setVideoURI(Uri.parse(it)) }
                        // The view model's timer, started with the real duration, drives progress
                        // and the move to the next story.
                        setOnPreparedListener { mp ->
                            onVideoReady(mp.duration.toLong())
                            // MediaPlayer reports the duration in milliseconds.
                            start()
                        }
                        // Returning true marks the error as handled, so VideoView shows no error
                        // dialog and does not go on to its completion listener.
                        setOnErrorListener { _, _, _ -> true }
                        videoViewRef.value = this
                    }
                },
                onRelease = { it.stopPlayback() }
            )
            // Also runs on first composition, when the view may not be prepared yet. After that it
            // runs on every change of isPaused, pausing or resuming the video together with the
            // timer.
            LaunchedEffect(isPaused) {
                videoViewRef.value?.let { if (isPaused) it.pause() else it.start() }
            }
        }
        // A null backgroundStyle is passed to getStoryBackgroundBrush as an empty id.
        story.isText -> Box(
            modifier = Modifier.fillMaxSize().background(getStoryBackgroundBrush(story.backgroundStyle ?: "")).padding(32.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                story.textContent ?: "",
                color = Color.White,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }
        else -> AsyncImage(
            model = story.mediaUrl,
            contentDescription = "Story",
            contentScale = ContentScale.Fit,
            modifier = Modifier.fillMaxSize()
        )
    }
}

@Composable
private fun EngagementRow(user: StoryEngagementUser) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        CrushUserAvatar(photoUrl = user.profilePhoto, name = user.name, username = user.username, size = 36.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(user.name, fontWeight = FontWeight.SemiBold)
            if (user.username.isNotBlank()) Text("@${user.username}", style = MaterialTheme.typography.bodySmall)
        }
        Text(CrushTimeFormatter.formatRelativeTime(user.timestamp), style = MaterialTheme.typography.bodySmall)
    }
}
