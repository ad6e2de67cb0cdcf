/*
 * Renders the celebration screen for a mutual match from the state a MatchViewModel exposes.
 * MatchScreen collects that state and wraps it in a Scaffold with a back button. It hands the
 * state to MatchScreenContent, which shows exactly one of three views: loading, error with retry,
 * or the match details. The details view stacks MatchAvatarsCard, MatchInfoCard, a row of chat and
 * profile buttons, and MatchMutualBanner. The composables share no state of their own: data flows
 * down from the state object, and user actions flow back up through the navigation callbacks or
 * the view model's retry.
 */
package com.example.feature.match

import android.content.Context
import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.core.api.MediaUrlResolver
import com.example.data.model.MatchItem
import com.example.data.model.User
import com.example.ui.components.CrushButton
import com.example.ui.components.CrushCard
import com.example.ui.components.CrushError
import com.example.ui.components.CrushLoading
import com.example.ui.components.CrushOutlinedButton
import com.example.ui.theme.CrushGradients
import com.example.ui.theme.crushDark
import com.example.ui.theme.crushPink
import com.example.ui.theme.crushTextSecondaryLight
import com.example.ui.theme.crushViolet
import com.example.ui.theme.crushWhite

/**
 * Match celebration screen.
 *
 * Shows both user avatars, match details, and navigation options to chat or view profile.
 *
 * @param matchId The unique identifier of the match
 * @param onBackClick Callback to navigate back to previous screen
 * @param onNavigateToProfile Callback to view matched user's profile
 * @param onOpenDirectConversation Callback to start a direct message conversation
 * @param modifier Modifier for this composable
 * @param viewModel MatchViewModel providing the screen state
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MatchScreen(
    matchId: Long,
    onBackClick: () -> Unit,
    onNavigateToProfile: (targetUserId: Long) -> Unit,
    onOpenDirectConversation: (
        userId: Long,
        name: String,
        username: String,
    ) -> Unit = { _, _, _ -> },
    modifier: Modifier = Modifier,
    viewModel: MatchViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so
    // updates stop while the screen is in the background. Each new state it receives triggers
    // recomposition of everything below.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // The context is read once here and passed down, because MatchAvatarsCard needs it to build
    // Coil ImageRequests but is not given direct access to composition locals.
    val context = LocalContext.current

    // The Scaffold supplies innerPadding for the top bar. Every branch of MatchScreenContent
    // applies it so its content does not sit under the bar.
    Scaffold(
        modifier = modifier.testTag("match_screen"),
        containerColor = Color(0xFFFCF9FC),
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    IconButton(
                        onClick = onBackClick,
                        modifier = Modifier.testTag("match_back_button"),
                    ) {
                        // The auto-mirrored arrow flips direction in right-to-left layouts.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = crushDark)
                    }
                },
                colors =
                    TopAppBarDefaults.topAppBarColors(
                        containerColor = crushWhite,
                    ),
            )
        },
    ) { innerPadding ->
        MatchScreenContent(
            uiState = uiState,
            viewModel = viewModel,
            context = context,
            innerPadding = innerPadding,
            onNavigateToDirectMessage = onOpenDirectConversation,
            onNavigateToProfile = onNavigateToProfile,
        )
    }
}

/**
 * Chooses one view from the state. The when branches are checked in order, so loading wins even if
 * an error message or a match is also present.
 */
@Composable
private fun MatchScreenContent(
    uiState: MatchDetailUiState,
    viewModel: MatchViewModel,
    context: Context,
    innerPadding: PaddingValues,
    onNavigateToDirectMessage: (Long, String, String) -> Unit,
    onNavigateToProfile: (targetUserId: Long) -> Unit,
) {
    when {
        uiState.isLoading -> {
            CrushLoading(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(innerPadding),
                message = "Loading match celebration...",
            )
        }

        // The error view also covers the case with no error text but no match. For example,
        // errorMessage = null and match = null shows "Match details unavailable." The retry button
        // asks the view model to load again.
        uiState.errorMessage != null || uiState.match == null -> {
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(innerPadding)
                        .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                CrushError(
                    message = uiState.errorMessage ?: "Match details unavailable.",
                    onRetry = { viewModel.loadMatchDetails() },
                )
            }
        }

        else -> {
            // The previous branch already handled a null match, so this branch is only reached
            // with a non-null match and the assertion cannot throw.
            val match = uiState.match!!
            val currentUser = uiState.currentUser

            // Resolve avatar URLs
            val targetAvatarUrl = MediaUrlResolver.resolve(match.profilePhoto)
            // currentUser is nullable, so a null profile photo can reach the resolver here. The
            // avatar card treats a null or blank result as having no photo.
            val currentAvatarUrl = MediaUrlResolver.resolve(currentUser?.profilePhoto)

            // Modifier order matters here. padding(innerPadding) comes before verticalScroll, so
            // the scrolling area stays inside the scaffold insets. padding(20.dp) comes after it,
            // so the margin scrolls with the content. spacedBy puts 20dp between the cards,
            // buttons and banner.
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(innerPadding)
                        .verticalScroll(rememberScrollState())
                        .padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                // Avatar Row Card with Heart Icon
                CrushCard(
                    modifier = Modifier.fillMaxWidth(),
                    elevation = 24.dp,
                ) {
                    // Both resolved URLs are passed even when blank; the card decides per avatar
                    // whether to load an image or draw an initial.
                    MatchAvatarsCard(
                        currentUser = currentUser,
                        match = match,
                        currentAvatarUrl = currentAvatarUrl,
                        context = context,
                        targetAvatarUrl = targetAvatarUrl,
                    )
                }

                // Match Info Card
                CrushCard(
                    modifier = Modifier.fillMaxWidth(),
                    elevation = 20.dp,
                ) {
                    MatchInfoCard(match = match)
                }

                // Action Buttons Row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Chat only navigates when match.userId is positive; with userId 0 or less,
                    // tapping does nothing. The id, display name and username are passed in that
                    // order, matching onOpenDirectConversation's parameters.
                    CrushButton(
                        text = "Chat Now 💗",
                        onClick = {
                            if (match.userId > 0L) {
                                onNavigateToDirectMessage(
                                    match.userId,
                                    match.name,
                                    match.username,
                                )
                            }
                        },
                        modifier =
                            Modifier
                                .weight(1f)
                                .testTag("match_chat_now_button"),
                        icon = Icons.Default.ChatBubbleOutline,
                    )
                    // Unlike the chat button, View Profile forwards match.userId without checking
                    // its value.
                    CrushOutlinedButton(
                        text = "View Profile",
                        onClick = { onNavigateToProfile(match.userId) },
                        modifier =
                            Modifier
                                .weight(1f)
                                .testTag("match_view_profile_button"),
                        icon = Icons.Default.Person,
                    )
                }

                // Mutual Crush Banner
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = crushPink.copy(alpha = 0.12f),
                    border =
                        androidx.compose.foundation.BorderStroke(
                            1.dp,
                            crushPink.copy(alpha = 0.3f),
                        ),
                ) {
                    // The banner gets the match only to put the matched user's name into its
                    // message.
                    MatchMutualBanner(match)
                }
            }
        }
    }
}

/**
 * Lays out the badge, the two avatars with a heart between them, the pair's names and a tagline.
 * Each avatar loads its image when the URL has non-blank text. Otherwise it draws the first letter
 * of the name on the primary gradient.
 */
@Composable
private fun MatchAvatarsCard(
    currentUser: User?,
    match: MatchItem,
    currentAvatarUrl: String?,
    context: Context,
    targetAvatarUrl: String?,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = crushPink.copy(alpha = 0.12f),
        ) {
            Text(
                text = "It's a Match!",
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                color = crushPink,
                style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold),
            )
        }

        Spacer(modifier = Modifier.height(20.dp))
        // The Box draws the avatar Row first and the heart after it, so the heart sits on top at
        // the centre. The Row is 80 + 16 + 80 = 176dp wide, so the 36dp heart spans 70dp to 106dp.
        // That overlaps each 80dp avatar by 10dp. The fixed 96dp height leaves 8dp above and below
        // the avatars.
        Box(
            modifier = Modifier.height(96.dp),
            contentAlignment = Alignment.Center,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                // Current user avatar
                if (!currentAvatarUrl.isNullOrBlank()) {
                    // crossfade(true) fades the loaded photo in rather than swapping it abruptly.
                    // Crop with a circle clip fills the 80dp circle whatever the image's aspect
                    // ratio.
                    AsyncImage(
                        model =
                            ImageRequest
                                .Builder(context)
                                .data(currentAvatarUrl)
                                .crossfade(true)
                                .build(),
                        contentDescription = currentUser?.name ?: "You",
                        modifier =
                            Modifier
                                .size(80.dp)
                                .clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    // The fallback uses the same 80dp circle, so the layout and the heart's
                    // overlap do not change when a photo is missing.
                    Box(
                        modifier =
                            Modifier
                                .size(80.dp)
                                .clip(CircleShape)
                                .background(CrushGradients.primary),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Takes the first character and uppercases it, so "alice" gives "A". It
                        // falls back to "Y" when the chain yields null, for example when there is
                        // no current user.
                        Text(
                            text = currentUser?.name?.take(1)?.uppercase() ?: "Y",
                            color = crushWhite,
                            style =
                                MaterialTheme.typography.headlineMedium.copy(
                                    fontWeight = FontWeight.Bold,
                                ),
                        )
                    }
                }

                Spacer(modifier = Modifier.width(16.dp))

                // Matched user avatar
                if (!targetAvatarUrl.isNullOrBlank()) {
                    AsyncImage(
                        model =
                            ImageRequest
                                .Builder(context)
                                .data(targetAvatarUrl)
                                .crossfade(true)
                                .build(),
                        contentDescription = match.name,
                        modifier =
                            Modifier
                                .size(80.dp)
                                .clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Box(
                        modifier =
                            Modifier
                                .size(80.dp)
                                .clip(CircleShape)
                                .background(CrushGradients.primary),
                        contentAlignment = Alignment.Center,
                    ) {
                        // match.name is used without a null check here, so the matched user's
                        // initial always comes from the name; "bob" gives "B".
                        Text(
                            text = match.name.take(1).uppercase(),
                            color = crushWhite,
                            style =
                                MaterialTheme.typography.headlineMedium.copy(
                                    fontWeight = FontWeight.Bold,
                                ),
                        )
                    }
                }
            }

            // Heart icon
            Box(
                modifier =
                    Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(crushPink),
                contentAlignment = Alignment.Center,
            ) {
                // The heart has a null content description, so screen readers skip it as
                // decoration.
                Icon(
                    imageVector = Icons.Default.Favorite,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = crushWhite,
                )
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Without a current user the line reads, for example, "You & Bob".
        Text(
            text = "${currentUser?.name ?: "You"} & ${match.name}",
            style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
            color = crushDark,
            textAlign = TextAlign.Center,
        )
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = "You both secretly chose each other on CRUSH.",
            color = crushTextSecondaryLight,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Lists the matched user's details. Name, username and the verified icon always appear; the
 * college, course/year and bio lines are left out when their data is missing or blank.
 */
@Composable
private fun MatchInfoCard(match: MatchItem) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Matched Student Info",
            style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
            color = crushDark,
        )

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Age is appended only when it is non-null and positive. Age 21 gives "Bob, 21"; age 0
            // or null gives just "Bob".
            val name =
                if (match.age != null && match.age > 0) {
                    "${match.name}, ${match.age}"
                } else {
                    match.name
                }
            Text(
                text = name,
                style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold),
                color = crushDark,
            )
            Spacer(modifier = Modifier.width(6.dp))
            // The verified icon is drawn for every match, since nothing around it checks a flag.
            Icon(
                imageVector = Icons.Default.Verified,
                contentDescription = "Verified",
                modifier = Modifier.size(16.dp),
                tint = crushPink,
            )
        }

        Text(
            text = "@${match.username}",
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
            color = crushViolet,
        )

        // College Info
        val collegeDisplayName = match.collegeDisplayName
        // Copying the property into a local lets the isNullOrBlank check smart-cast it to a
        // non-null String for the Text below.
        if (!collegeDisplayName.isNullOrBlank()) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Icon(
                    imageVector = Icons.Default.School,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = crushPink,
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = collegeDisplayName,
                    color = crushDark,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        // Course & Year
        val courseYear =
            listOfNotNull(
                match.course?.takeIf { it.isNotBlank() },
                match.academicYear?.takeIf { it > 0 }?.let { "Year $it" },
            ).joinToString(" • ")

        // Blank courses and non-positive years are dropped before joining. For example, "CS" with
        // year 2 gives "CS • Year 2", and year 3 alone gives "Year 3". With neither, the string is
        // empty and no line is drawn.
        if (courseYear.isNotBlank()) {
            Text(
                text = courseYear,
                color = crushTextSecondaryLight,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Bio
        if (!match.bio.isNullOrBlank()) {
            // Reached only when the bio contains some non-whitespace text, so an empty or
            // all-space bio adds no line.
            Text(
                text = match.bio,
                color = crushDark,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Shows a pink heart and a one-line message naming the matched user inside the tinted, bordered
 * Surface built by MatchScreenContent.
 */
@Composable
private fun MatchMutualBanner(match: MatchItem) {
    Row(
        modifier = Modifier.padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Icon(
            imageVector = Icons.Default.Favorite,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = crushPink,
        )
        Spacer(modifier = Modifier.width(10.dp))
        // fontSize 12.5.sp replaces bodySmall's own size while keeping its other style settings,
        // with SemiBold weight layered on top.
        Text(
            text =
                "Mutual Crush unlocked! You have unlimited direct messaging with ${match.name}.",
            color = crushPink,
            style =
                MaterialTheme.typography.bodySmall.copy(
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
        )
    }
}
