/*
 * Renders one feed post as a card with no state of its own beyond the menu and the heart. Every
 * action is a callback and every count and flag is read from the PostItem, so the card changes
 * only when the caller passes a new item. A header, a media block, an action row and a text block
 * are stacked in one column. The media block picks a single tile or a pager, and each tile shows
 * either a Coil image or an in-place VideoView. Gestures on a tile travel up as callbacks: a
 * double tap reaches the card's like and heart logic, and a tap on a photo becomes a photo-only
 * index for the full-screen viewer.
 */
package com.example.feature.home

import android.net.Uri
import android.widget.FrameLayout
import android.widget.VideoView
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.AsyncImage
import com.example.core.api.MediaUrlResolver
import com.example.core.util.CrushTimeFormatter
import com.example.data.model.PostItem
import com.example.data.model.PostMedia
import com.example.data.model.User
import com.example.ui.components.CrushUserAvatar
import com.example.ui.theme.CrushPink

/**
 * One post of a feed: author row with a Report or Delete menu, the media (one item or a pager),
 * the like / comment / share / save actions, caption and comment preview. A double tap on the media
 * likes a post that is not liked yet and shows a heart for a moment.
 */
@Composable
fun PostCard(
    post: PostItem,
    currentUser: User?,
    onLike: () -> Unit,
    onComment: () -> Unit,
    onShare: () -> Unit,
    onSave: () -> Unit,
    onReport: () -> Unit,
    onSeek: () -> Unit = {},
    onViewPhoto: (List<String>, Int, String) -> Unit,
    modifier: Modifier = Modifier,
    onLikesClick: () -> Unit = {},
    onDelete: (() -> Unit)? = null,
    onAuthorClick: (Long) -> Unit = {}
) {
    val author = post.author
    // Falls back to the username, then to "Student" when there is no author or no name.
    val authorName = author?.name ?: author?.username ?: "Student"
    // The author id must be non-null and equal the viewer's id. A post with no author, or a null
    // currentUser, never counts as the viewer's own.
    val isOwnPost = author?.id != null && author.id == currentUser?.id
    var menuExpanded by remember { mutableStateOf(false) }
    // Kept as a State object rather than a delegated var so it can be handed to
    // hideHeartAfterDelay.
    val showHeartAnimation = remember { mutableStateOf(false) }

    // Keyed on the flag, so the effect runs each time the flag turns true. Another double tap
    // while it is still true does not restart it.
    LaunchedEffect(showHeartAnimation.value) {
        if (showHeartAnimation.value) hideHeartAfterDelay(showHeartAnimation)
    }

    Column(modifier = modifier.fillMaxWidth().testTag("post_card_${post.id}")) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Tapping the avatar opens the profile only when the author has an id; otherwise
            // onClick is null.
            CrushUserAvatar(
                photoUrl = author?.profilePhoto,
                name = author?.name,
                username = author?.username,
                size = 40.dp,
                onClick = author?.id?.let { id -> { onAuthorClick(id) } }
            )
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(authorName, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Joins only the parts that exist. A username sam and a college short name ABC
                // with a blank time give "@sam • ABC", and a blank relative time is dropped so no
                // trailing bullet appears.
                val subtitle = listOfNotNull(
                    author?.username?.let { "@$it" },
                    author?.college?.shortName,
                    CrushTimeFormatter.formatRelativeTime(post.createdAt).takeIf { it.isNotBlank() }
                ).joinToString(" • ")
                if (subtitle.isNotBlank()) {
                    Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
                }
            }
            Box {
                IconButton(onClick = { menuExpanded = true }) {
                    Icon(Icons.Default.MoreVert, contentDescription = "Post options")
                }
                DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                    // Own posts get Delete only when the caller passes onDelete, and never get
                    // Report. Other users' posts always get Report. An own post without onDelete
                    // opens an empty menu.
                    if (isOwnPost && onDelete != null) {
                        DropdownMenuItem(text = { Text("Delete") }, onClick = { menuExpanded = false; onDelete() })
                    } else if (!isOwnPost) {
                        DropdownMenuItem(text = { Text("Report") }, onClick = { menuExpanded = false; onReport() })
                    }
                }
            }
        }

        if (post.media.isNotEmpty()) {
            Box(contentAlignment = Alignment.Center) {
                // A double tap never unlikes: onLike runs only when the post is not liked yet, but
                // the heart shows either way. Tap indexes count all media, while the viewer gets
                // photos only, so the index is converted. For media [photo, video, photo], a tap
                // on index 2 counts one photo before it and opens photo 1 of the 2 URLs.
                PostMediaContent(
                    media = post.media,
                    onDoubleTap = {
                        if (!post.likedByMe) onLike()
                        showHeartAnimation.value = true
                    },
                    onOpenPhoto = { index ->
                        val urls = post.media.filter { !it.isVideo() }.mapNotNull { MediaUrlResolver.resolve(it.path) }
                        val photoIndex = post.media.take(index).count { !it.isVideo() }
                        if (urls.isNotEmpty()) onViewPhoto(urls, photoIndex, authorName)
                    }
                )
                // Sits in the same centred Box as the media, so the heart is drawn over the tile.
                androidx.compose.animation.AnimatedVisibility(
                    visible = showHeartAnimation.value,
                    enter = scaleIn() + fadeIn(),
                    exit = scaleOut() + fadeOut()
                ) {
                    Icon(Icons.Default.Favorite, contentDescription = null, tint = Color.White, modifier = Modifier.size(96.dp))
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This button toggles the like both ways, unlike the double tap.
            IconButton(onClick = onLike) {
                Icon(
                    if (post.likedByMe) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                    contentDescription = if (post.likedByMe) "Unlike" else "Like",
                    tint = if (post.likedByMe) CrushPink else MaterialTheme.colorScheme.onSurface
                )
            }
            // With comments disabled, both this button and the "View comments" link below are
            // hidden.
            if (post.commentsEnabled) {
                IconButton(onClick = onComment) {
                    Icon(Icons.Default.ChatBubbleOutline, contentDescription = "Comment")
                }
            }
            IconButton(onClick = onShare) {
                Icon(Icons.Default.Share, contentDescription = "Share")
            }
            Spacer(Modifier.weight(1f))
            IconButton(onClick = onSave) {
                Icon(
                    if (post.savedByMe) Icons.Default.Bookmark else Icons.Default.BookmarkBorder,
                    contentDescription = if (post.savedByMe) "Unsave" else "Save"
                )
            }
        }

        Column(modifier = Modifier.padding(horizontal = 14.dp)) {
            // Singular only for exactly 1, so 0 reads "0 likes". Tapping the count opens the list
            // of people who liked the post.
            Text(
                text = if (post.likesCount == 1) "1 like" else "${post.likesCount} likes",
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable(onClick = onLikesClick)
            )
            if (post.caption.isNotBlank()) {
                Text(post.caption, style = MaterialTheme.typography.bodyMedium)
            }
            // Each preview line is the username and the text separated by two spaces. A null
            // username leaves just the text, capped at two lines.
            post.commentPreview.forEach { preview ->
                Text(
                    text = listOfNotNull(preview.user?.username, preview.text).joinToString("  "),
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Shows "View 1 comment" for one comment and "View all N comments" otherwise, for
            // example "View all 5 comments".
            if (post.commentsEnabled && post.commentsCount > 0) {
                Text(
                    text = if (post.commentsCount == 1) "View 1 comment" else "View all ${post.commentsCount} comments",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.clickable(onClick = onComment).padding(vertical = 2.dp)
                )
            }
            Spacer(Modifier.size(10.dp))
        }
    }
}

/**
 * The match ignores case, so "VIDEO" counts too, and every other type is handled as a photo.
 */
private fun PostMedia.isVideo(): Boolean = type.equals("video", ignoreCase = true)

/**
 * One media item fills the width; several are paged with a dot row below.
 */
@Composable
private fun PostMediaContent(
    media: List<PostMedia>,
    onDoubleTap: () -> Unit,
    onOpenPhoto: (Int) -> Unit
) {
    // A single item skips the pager and its dots, and always reports index 0.
    if (media.size == 1) {
        PostSingleMediaItem(media.first(), onDoubleTap = onDoubleTap, onTap = { onOpenPhoto(0) })
        return
    }
    // pageCount is read through a lambda, so the pager follows media.size if the list changes.
    val pagerState = rememberPagerState(pageCount = { media.size })
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxWidth()) { page ->
            PostSingleMediaItem(media[page], onDoubleTap = onDoubleTap, onTap = { onOpenPhoto(page) })
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.padding(top = 6.dp)) {
            // One dot per item, and the dot for the current page is pink.
            repeat(media.size) { index ->
                Box(
                    Modifier
                        .size(6.dp)
                        .clip(CircleShape)
                        .background(if (index == pagerState.currentPage) CrushPink else MaterialTheme.colorScheme.outlineVariant)
                )
            }
        }
    }
}

/**
 * An image, or a video that plays in place and pauses with the screen; the player is released when
 * the item leaves the composition.
 */
@Composable
private fun PostSingleMediaItem(
    media: PostMedia,
    onDoubleTap: () -> Unit,
    onTap: () -> Unit
) {
    // When the path does not resolve, the video gets no URI and the tile stays on its black
    // background.
    val url = MediaUrlResolver.resolve(media.path)
    // Keyed on the path, so the gesture detector restarts with fresh callbacks when the tile shows
    // other media. A double tap works on both kinds, but a single tap opens the viewer only for
    // photos, since videos are not in the photo list.
    val tapModifier = Modifier.pointerInput(media.path) {
        detectTapGestures(onDoubleTap = { onDoubleTap() }, onTap = { if (!media.isVideo()) onTap() })
    }
    // A square tile on black, so images are cropped to 1:1 and a video that does not fill the
    // square shows black around it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .background(Color.Black)
            .then(tapModifier),
        contentAlignment = Alignment.Center
    ) {
        if (media.isVideo()) {
            val lifecycleOwner = LocalLifecycleOwner.current
            // Holds the VideoView made in the factory so the lifecycle observer can reach it.
            val videoViewRef = remember { mutableStateOf<VideoView?>(null) }
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    VideoView(ctx).apply {
                        layoutParams = FrameLayout.LayoutParams(
                            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                            android.view.ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        url?.let { setVideoURI(Uri.parse(it)) }
                        // Playback starts as soon as the video is prepared and then loops, with no
                        // play control.
                        setOnPreparedListener { mp ->
                            mp.isLooping = true
                            start()
                        }
                        // A broken video leaves the tile black instead of showing an error dialog.
                        setOnErrorListener { _, _, _ -> true }
                        videoViewRef.value = this
                    }
                }
            )
            // Keyed on the lifecycle owner, so the observer moves to a new owner if the owner
            // changes. Only ON_PAUSE is handled, so the video pauses when the screen does. A
            // DisposableEffect must end with its onDispose result, so
            // PostSingleMediaItemDisposable supplies the cleanup for this observer and view.
            DisposableEffect(lifecycleOwner) {
                val observer = LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_PAUSE) videoViewRef.value?.pause()
                }
                lifecycleOwner.lifecycle.addObserver(observer)
                PostSingleMediaItemDisposable(lifecycleOwner, observer, videoViewRef)
            }
            // An overlay in the top-right corner marks the tile as a video.
            Icon(
                Icons.Default.PlayCircle,
                contentDescription = "Video",
                tint = Color.White.copy(alpha = 0.8f),
                modifier = Modifier.align(Alignment.TopEnd).padding(8.dp).size(24.dp)
            )
        } else {
            // Crop fills the square tile and trims the edges of non-square photos.
            AsyncImage(
                model = url,
                contentDescription = "Post photo",
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}
