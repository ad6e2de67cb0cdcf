/*
 * Shows a black full-screen viewer that pages horizontally through photo URLs, with a gradient top
 * bar for title, subtitle, a position counter and a close button, plus a second close button in
 * the top-right corner. The photos come from the parameters or, when none are passed, from
 * PhotoViewerSessionState. The list is cleaned and a start index resolved, and both feed a pager
 * state. An effect scrolls that pager to the index whenever the index or the list size changes.
 * Each page hands its URL to PinchToZoomPhotoPage, and PinchToZoomPhotoViewer forwards to this
 * screen without a title or subtitle.
 */
package com.example.feature.profile.viewer

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.CrushBlack
import com.example.ui.theme.CrushWhite

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun FullscreenPhotoViewerScreen(
    modifier: Modifier = Modifier,
    photos: List<String> = emptyList(),
    initialIndex: Int = 0,
    title: String = "",
    subtitle: String = "",
    onClose: () -> Unit = {}
) {
    // With no photos passed, the viewer shows what the caller stored in PhotoViewerSessionState
    // before navigating here.
    val session by PhotoViewerSessionState.currentData.collectAsState()
    // Passed photos take priority and the session is then ignored. With no photos and a null
    // session, an empty PhotoViewerData is used, which ends at the early return below.
    val data = if (photos.isNotEmpty()) PhotoViewerData(photos, initialIndex, title, subtitle) else session ?: PhotoViewerData()

    // Blank and repeated URLs are dropped here (the pager keys its pages by URL), and the filter
    // reruns only when photos changes.
    val validPhotos = remember(data.photos) {
        // For example, ["a", "", "a", "b"] becomes ["a", "b"].
        data.photos.filter { it.isNotBlank() }.distinct()
    }

    // With no usable photo nothing is drawn and onClose is not called, so the caller must
    // close the viewer itself.
    if (validPhotos.isEmpty()) {
        // The return comes before the pager state and effect are created, so they exist only once
        // there is at least one photo.
        return
    }

    // The tapped URL is looked up in the shorter list, so the viewer opens on that photo. Otherwise
    // the index is clamped: the list is non-empty here, so with 3 photos, 7 becomes 2 and -1 becomes 0.
    val safeInitialIndex = remember(data.initialIndex, validPhotos.size) {
        // For example, with photos ["a", "", "b"] and initialIndex 2, getOrNull gives "b", which
        // is index 1 in ["a", "b"]. If the index points at the blank entry, indexOf returns -1 and
        // the clamp is used instead.
        validPhotos.indexOf(data.photos.getOrNull(data.initialIndex)).takeIf { it >= 0 }
            ?: data.initialIndex.coerceIn(0, validPhotos.lastIndex)
    }

    // The pageCount lambda reads validPhotos.size, so the pager tracks the current list length.
    val pagerState = rememberPagerState(
        initialPage = safeInitialIndex,
        pageCount = { validPhotos.size }
    )

    // rememberPagerState uses initialPage only when it is first created, so this effect moves the
    // pager when the resolved index or list size changes later. On the first composition it
    // scrolls to the page already shown.
    LaunchedEffect(safeInitialIndex, validPhotos.size) {
        pagerState.scrollToPage(safeInitialIndex)
    }

    // The inset paddings keep the pager and both buttons out of the status and navigation bar
    // areas.
    Surface(
        modifier = modifier
            .fillMaxSize()
            .background(CrushBlack)
            .statusBarsPadding()
            .navigationBarsPadding(),
        color = CrushBlack
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
                key = { page -> validPhotos[page] }
            ) { page ->
                PinchToZoomPhotoPage(
                    imageUrl = validPhotos[page],
                    isListScrolling = false
                )
            }

            // pagerState.currentPage changes as the user swipes, so the counter recomposes with
            // it.
            FullscreenPhotoViewerTopBar(
                title = data.title,
                subtitle = data.subtitle,
                currentIndex = pagerState.currentPage,
                totalCount = validPhotos.size,
                onClose = onClose,
                modifier = Modifier.align(Alignment.TopCenter)
            )

            // This button is drawn after the top bar, so it sits over the right end of the bar,
            // where the bar's own close button is. Both call the same onClose.
            IconButton(
                onClick = onClose,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 12.dp, end = 12.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "Close",
                    tint = Color.White
                )
            }
        }
    }
}

@Composable
private fun FullscreenPhotoViewerTopBar(
    title: String,
    subtitle: String,
    currentIndex: Int,
    totalCount: Int,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The gradient runs from 58% black at the top to transparent, keeping the white text readable
    // over a bright photo.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        Color.Black.copy(alpha = 0.58f),
                        Color.Transparent
                    )
                )
            )
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) takes all leftover width, pushing the counter and close button to the right
        // end.
        Column(
            modifier = Modifier.weight(1f)
        ) {
            // A blank title or subtitle is skipped rather than leaving an empty line of text.
            if (title.isNotBlank()) {
                Text(
                    text = title,
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    fontSize = 15.sp
                )
            }

            if (subtitle.isNotBlank()) {
                Text(
                    text = subtitle,
                    color = Color.White,
                    fontSize = 12.sp
                )
            }
        }

        // The counter is 1-based, so page 0 of 3 reads "1/3". It is hidden when there is only one
        // photo.
        if (totalCount > 1) {
            Text(
                text = "${currentIndex + 1}/$totalCount",
                color = Color.White.copy(alpha = 0.9f),
                fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)
            )
        }

        IconButton(onClick = onClose) {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Close viewer",
                modifier = Modifier.size(26.dp),
                tint = CrushWhite
            )
        }
    }
}

/**
 * With an empty photos list, this falls back to the session data just as the screen does.
 */
@Composable
fun PinchToZoomPhotoViewer(
    modifier: Modifier = Modifier,
    photos: List<String> = emptyList(),
    initialIndex: Int = 0,
    onDismiss: () -> Unit = {}
) {
    FullscreenPhotoViewerScreen(
        modifier = modifier,
        photos = photos,
        initialIndex = initialIndex,
        onClose = onDismiss
    )
}
