/*
 * Renders the mutual-matches screen from a view model's UI state. Depending on that state it shows
 * a full-screen loader, a full-screen error with retry, or a scrolling list of an info card, a
 * header, and either an empty-state card or one card per match. State flows in through the
 * collected uiState; user actions flow back as calls to refreshMatches, loadMatches or
 * clearSnackbar, or out through the navigation callbacks. The reselect trigger and the snackbar
 * message each key a LaunchedEffect, so each acts only when its value changes. MatchCard splits
 * taps: the avatar opens the profile by user id, and the rest of the card opens the match by match
 * id.
 */
package com.example.feature.crush

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.data.model.MatchItem
import com.example.ui.components.CrushButton
import com.example.ui.components.CrushCard
import com.example.ui.components.CrushError
import com.example.ui.components.CrushLoading
import com.example.ui.theme.CrushGradients
import com.example.ui.theme.crushDark
import com.example.ui.theme.crushPink
import com.example.ui.theme.crushTextSecondaryLight
import com.example.ui.theme.crushViolet
import com.example.ui.theme.crushWhite

/**
 * The navigation callbacks default to no-ops, so the screen can be shown without wiring them. The
 * view model defaults to the instance that viewModel() returns for the current owner, so
 * recompositions keep using the same state holder.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CrushScreen(
    onNavigateToProfile: (Long) -> Unit = {},
    onNavigateToMatch: (Long) -> Unit = {},
    onNavigateToDiscover: () -> Unit = {},
    modifier: Modifier = Modifier,
    // A positive change scrolls the list to the top, or re-fetches when already there.
    crushReselectTrigger: Long = 0L,
    viewModel: CrushViewModel = viewModel()
) {
    // Collection pauses while the lifecycle is below STARTED. Each new state value recomposes
    // every read of uiState below, so all branches always reflect one consistent snapshot.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // Only the gesture and indicator state live here; whether the spinner shows comes from
    // uiState.isRefreshing, which the view model controls.
    val pullRefreshState = rememberPullToRefreshState()

    // Scroll to top, or re-fetch when already at the top
    val listState = androidx.compose.foundation.lazy.rememberLazyListState()
    // The effect re-runs only when crushReselectTrigger changes value. Sending the same value twice
    // does nothing the second time, and the default 0 never scrolls or re-fetches.
    LaunchedEffect(crushReselectTrigger) {
        if (crushReselectTrigger > 0L) {
            // firstVisibleItemScrollOffset is in pixels, so being within 60 px of the top counts
            // as already at the top. For example, index 0 with offset 40 re-fetches, while index 0
            // with offset 61, or any index of 1 or more, scrolls back to item 0 instead.
            if (listState.firstVisibleItemIndex != 0 || listState.firstVisibleItemScrollOffset > 60) {
                listState.animateScrollToItem(0)
            } else {
                // The screen shows the full-screen loader only while the list is empty, so a
                // reselect re-fetch over an existing list leaves the cards visible.
                viewModel.refreshMatches()
            }
        }
    }

    // A failed refresh keeps the list and reports through the snackbar.
    val snackbarHostState = remember { SnackbarHostState() }
    // showSnackbar suspends until the snackbar is dismissed or times out, so clearSnackbar runs
    // only after it is gone. Clearing sets the key back to null, which lets the same text show
    // again later. If a new message arrives first, this effect is cancelled and the older message
    // is never cleared here.
    LaunchedEffect(uiState.snackbarMessage) {
        uiState.snackbarMessage?.let { msg ->
            snackbarHostState.showSnackbar(msg)
            viewModel.clearSnackbar()
        }
    }

    // The caller's modifier comes first and the test tag is added after it, so UI tests can always
    // find the screen by "crush_screen".
    Scaffold(
        modifier = modifier.testTag("crush_screen"),
        snackbarHost = { SnackbarHost(snackbarHostState) },
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        "Crush",
                        style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
                    )
                }
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { innerPadding ->
        PullToRefreshBox(
            isRefreshing = uiState.isRefreshing,
            onRefresh = { viewModel.refreshMatches() },
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            state = pullRefreshState
        ) {
            // Initial full-screen load — only when list is empty
            if (uiState.isLoading && uiState.matches.isEmpty()) {
                // The branch order gives loading priority over error: when both are set and the
                // list is empty, the loader wins. With at least one match, neither full-screen
                // state replaces the list.
                CrushLoading(modifier = Modifier.fillMaxSize(), message = "Checking your mutual matches...")
            } else if (uiState.errorMessage != null && uiState.matches.isEmpty()) {
                // Reached only when there are no matches to fall back on. With matches present,
                // the same error leaves the list in place.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Retry calls loadMatches rather than refreshMatches, so this path goes
                    // through the full initial load and its full-screen loader.
                    CrushError(
                        message = uiState.errorMessage ?: "Unable to load matches.",
                        onRetry = { viewModel.loadMatches() }
                    )
                }
            } else {
                // Shown whenever the two full-screen cases don't apply. That includes an empty
                // list with no load or error in progress, and a non-empty list while a load is
                // still running. Passing listState lets the reselect effect read and change this
                // list's scroll position.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // Always item index 0, so animateScrollToItem(0) in the reselect effect brings
                    // this card into view.
                    item {
                        SecretCrushInfoCard()
                    }

                    // Header
                    item {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The count comes from the current list, e.g. three matches read "Your
                            // Matches (3)" and zero reads "Matches".
                            Text(
                                text = if (uiState.matches.isNotEmpty()) "Your Matches (${uiState.matches.size})" else "Matches",
                                color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                            )
                            // The heart chip appears only alongside a count, so the empty state
                            // shows the plain title with no badge.
                            if (uiState.matches.isNotEmpty()) {
                                Surface(
                                    color = crushPink.copy(alpha = 0.12f),
                                    shape = RoundedCornerShape(12.dp)
                                ) {
                                    Icon(
                                        Icons.Default.Favorite,
                                        contentDescription = null,
                                        modifier = Modifier
                                            .padding(horizontal = 10.dp, vertical = 6.dp)
                                            .size(14.dp),
                                        tint = crushPink
                                    )
                                }
                            }
                        }
                    }

                    // Reached only when not loading and no error is set, because those cases with
                    // an empty list are handled above.
                    if (uiState.matches.isEmpty()) {
                        // Empty state — large, centered card with gradient icon + CTA
                        item {
                            // The explore button leads to Discover through the screen's
                            // onNavigateToDiscover callback.
                            EmptyMatchesCard(onExploreClicked = onNavigateToDiscover)
                        }
                    } else {
                        // Keying by id keeps each card's item state with its match when a refresh
                        // reorders the list. LazyColumn requires these keys to be unique, so two
                        // matches with the same id cannot both be listed.
                        items(uiState.matches, key = { it.id }) { match ->
                            MatchCard(
                                match = match,
                                onOpenMatch = { onNavigateToMatch(match.id) },
                                onViewProfile = { onNavigateToProfile(match.userId) }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Dedicated empty-state card shown when the matches list is empty.
 * Large, centered card with gradient icon and Explore CTA.
 */
@Composable
private fun EmptyMatchesCard(onExploreClicked: () -> Unit) {
    // The outer card padding and the inner column padding add together, giving the empty state
    // extra room compared with a match card.
    CrushCard(
        modifier = Modifier.fillMaxWidth(),
        padding = 24.dp
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 36.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // Gradient icon circle
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .clip(CircleShape)
                    .background(
                        Brush.linearGradient(
                            listOf(
                                crushPink.copy(alpha = 0.20f),
                                crushViolet.copy(alpha = 0.20f)
                            )
                        )
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Both colours in the circle's gradient are at 20% alpha, so the solid pink heart
                // stands out against a pale background.
                Icon(
                    Icons.Default.Favorite,
                    contentDescription = null,
                    modifier = Modifier.size(36.dp),
                    tint = crushPink
                )
            }

            Spacer(Modifier.height(16.dp))

            Text(
                "No Matches Yet",
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                color = crushDark
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "Explore campus on Discover and send Secret Crushes. " +
                    "If someone chooses you back, your match unlocks here.",
                color = crushTextSecondaryLight,
                style = MaterialTheme.typography.bodySmall.copy(lineHeight = 18.sp),
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(20.dp))
            // The test tag lets UI tests press this button directly; the click is passed through
            // unchanged to the screen's navigation callback.
            CrushButton(
                text = "Explore Discover",
                onClick = onExploreClicked,
                modifier = Modifier.testTag("empty_matches_explore_button"),
                icon = Icons.Default.Explore
            )
        }
    }
}

/**
 * Takes no parameters and reads no state, so it shows the same fixed text wherever it is placed.
 * It takes its colours from the theme's surface variant with a 1 dp outline.
 */
@Composable
private fun SecretCrushInfoCard() {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
        border = androidx.compose.foundation.BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Default.Favorite,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = crushPink
            )
            Spacer(Modifier.width(12.dp))
            Text(
                "Secret Crushes stay private until they're mutual.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * This is a single match row: a tap on the avatar views the matched user's profile, a tap anywhere
 * else on the card opens the match. The avatar shows a photo
 * when a URL resolves, otherwise a gradient circle with the name's first letter.
 */
@Composable
fun MatchCard(
    match: MatchItem,
    onOpenMatch: () -> Unit,
    onViewProfile: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Coil's ImageRequest.Builder needs a Context, which is read from the composition.
    val context = LocalContext.current
    // The resolved URL may be null; the avatar below treats null and blank the same way and falls
    // back to the letter circle.
    val avatarUrl = com.example.core.api.MediaUrlResolver.resolve(match.profilePhoto)

    // The whole card opens the match. The avatar Box has its own clickable, which handles taps
    // inside it, so those taps view the profile instead.
    CrushCard(
        modifier = modifier
            .fillMaxWidth()
            .clickable { onOpenMatch() }
            .testTag("match_card_${match.id}"),
        padding = 20.dp
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Avatar with gradient fallback + mini heart badge; a tap on it views the profile
            Box(modifier = Modifier.clickable { onViewProfile() }.testTag("match_avatar_${match.id}")) {
                // Any null, empty or whitespace-only URL skips the network image and shows the
                // letter circle.
                if (avatarUrl != null && avatarUrl.isNotBlank()) {
                    // Crossfade fades the photo in once loaded. Crop fills the 64 dp circle
                    // without distortion by trimming the overflow.
                    AsyncImage(
                        model = ImageRequest.Builder(context)
                            .data(avatarUrl)
                            .crossfade(true)
                            .build(),
                        contentDescription = match.name,
                        modifier = Modifier
                            .size(64.dp)
                            .clip(CircleShape),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Box(
                        modifier = Modifier
                            .size(64.dp)
                            .clip(CircleShape)
                            .background(CrushGradients.primary),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = match.name.take(1).uppercase(),
                            color = crushWhite,
                            style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
                        )
                    }
                }

                // Mini pink heart badge on avatar
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .align(Alignment.BottomEnd)
                        .clip(CircleShape)
                        .background(crushPink),
                    contentAlignment = Alignment.Center
                ) {
                    // The badge is declared after the avatar in the same Box, so it draws on top
                    // at the bottom-end corner.
                    Icon(
                        Icons.Default.Favorite,
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = crushWhite
                    )
                }
            }
            Spacer(modifier = Modifier.width(16.dp))

            // The weight makes this column take only the width left after the avatar and the Open
            // chip, so long text is cut with an ellipsis and never pushes the chip off the card.
            Column(
                verticalArrangement = Arrangement.spacedBy(3.dp),
                modifier = Modifier.weight(1f)
            ) {
                // Name + age + verified tick
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = if ((match.age ?: 0) > 0) "${match.name}, ${match.age}" else match.name,
                        color = crushDark,
                        style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    Spacer(Modifier.width(4.dp))
                    // Shown for every match, with no condition checked here.
                    Icon(
                        Icons.Default.Verified,
                        contentDescription = "Verified",
                        modifier = Modifier.size(14.dp),
                        tint = crushPink
                    )
                }

                // @username in violet
                Text(
                    "@${match.username}",
                    color = crushViolet,
                    style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold)
                )

                // College display name
                val displayCollege = match.collegeDisplayName
                // A null, empty or whitespace-only college name hides the whole row, including its
                // school icon.
                if (!displayCollege.isNullOrBlank()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Default.School,
                            contentDescription = null,
                            modifier = Modifier.size(12.dp),
                            tint = crushTextSecondaryLight
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(
                            text = displayCollege,
                            color = crushTextSecondaryLight,
                            style = MaterialTheme.typography.labelSmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }

                // "Matched [date]"
                if (!match.matchedAt.isNullOrBlank()) {
                    // matchedAt is printed exactly as received, with no date parsing or
                    // formatting.
                    Text(
                        "Matched ${match.matchedAt}",
                        color = crushPink,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }

            // Tappable chip that opens the match
            Spacer(Modifier.width(8.dp))
            // This chip calls the same onOpenMatch as the card, giving the same result through a
            // visible target.
            Surface(
                color = crushPink.copy(alpha = 0.10f),
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.clickable { onOpenMatch() }
            ) {
                Text(
                    "Open",
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    color = crushPink,
                    style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold)
                )
            }
        }
    }
}
