package com.example.feature.profile.publicprofile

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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.core.api.MediaUrlResolver
import com.example.ui.components.CrushButton
import com.example.ui.theme.crushDark
import com.example.ui.theme.crushPink
import com.example.ui.theme.crushTextSecondaryLight

@Composable
fun PublicProfileScreen(
    userId: Long,
    isOwnProfile: Boolean = false,
    onNavigateBack: () -> Unit,
    onNavigateToChat: (Long, String, String?) -> Unit,
    onNavigateToDirectMessage: (Long, String, String?) -> Unit,
    onNavigateToStory: (String) -> Unit,
    onViewPhoto: (String, Int, List<String>) -> Unit,
    onNavigateToEditProfile: () -> Unit = {},
    onNavigateToMatch: (Long) -> Unit = {},
    onNavigateToFollowers: (Long, Int, String) -> Unit = {_, _, _ -> },
    onNavigateToFollowing: (Long, Int, String) -> Unit = {_, _, _ -> },
    viewModel: PublicProfileViewModel = hiltViewModel()
) {
    // Collection pauses while the lifecycle is below STARTED, so state changes made in the
    // background are picked up on return.
    val uiState = viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // Remembered so queued snackbars persist across recompositions of this screen.
    val snackbarHostState = remember { SnackbarHostState() }

    // States
    val selectedTabIndex = remember { mutableIntStateOf(0) }
    val expandedInterests = remember { mutableStateOf(false) }

    // Show snackbar for messages
    LaunchedEffect(uiState.value.successMessage, uiState.value.likeErrorMessage) {
        val msg = uiState.value.successMessage ?: uiState.value.likeErrorMessage
        if (!msg.isNullOrEmpty()) {
            snackbarHostState.showSnackbar(msg, duration = SnackbarDuration.Short)
            // Runs only after the snackbar is dismissed, because showSnackbar suspends until then.
            // Clearing resets the keys, so the same text arriving again counts as a change and is
            // shown again.
            viewModel.clearMessages()
        }
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentAlignment = Alignment.TopStart
        ) {
            // Branch order matters. Loading wins over everything, and the full-screen error
            // appears only when no profile exists yet. A profile that is already loaded stays
            // visible even if a later error is set. If nothing is loading, there is no error and
            // there is no profile, nothing is drawn.
            if (uiState.value.isLoading) {
                // Centered loading state
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(36.dp),
                        color = crushPink
                    )
                }
            } else if (uiState.value.errorMessage != null && uiState.value.profile == null) {
                // Professional error state with CrushButton
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Text(
                        text = "Profile Not Available",
                        color = crushDark,
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = uiState.value.errorMessage ?: "Unable to load student profile.",
                        color = crushTextSecondaryLight,
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(20.dp))
                    // Retries with the same userId this screen was opened with.
                    CrushButton(
                        text = "Retry",
                        onClick = { viewModel.loadProfile(userId) },
                        modifier = Modifier.width(140.dp)
                    )
                }
            } else if (uiState.value.profile != null) {
                // The enclosing condition guarantees a non-null profile at this read.
                val profile = uiState.value.profile!!
                val resolvedProfileUrl = MediaUrlResolver.resolve(profile.profilePhoto)
                val hasActiveStory = uiState.value.userStoryGroup?.stories?.isNotEmpty() == true
                // A null server count falls back to the posts loaded so far. For example, a null
                // postsCount with 12 loaded posts shows "12". A null follower or following count
                // shows 0.
                val currentPostCount = profile.postsCount ?: uiState.value.posts.size
                val followersCount = profile.followersCount ?: 0
                val followingCount = profile.followingCount ?: 0

                // Map and clean profile photos list for PagerView
                val imageUrls = remember(profile.id, profile.photos) {
                    profile.photos.mapNotNull { p ->
                        val cleaned = p?.trim()
                        if (MediaUrlResolver.isValidRaw(cleaned)) MediaUrlResolver.resolve(cleaned) else null
                    }
                }

                LazyColumn(
                    modifier = Modifier.fillMaxSize()
                ) {
                    // Image Gallery Pager
                    item {
                        // The tap is gated on the state's isOwnProfile flag, not on this screen's
                        // isOwnProfile parameter.
                        ProfileImagePager(
                            imageUrls = imageUrls,
                            onNavigateToEditProfile = {
                                if (uiState.value.isOwnProfile) {
                                    onNavigateToEditProfile()
                                }
                            }
                        )
                    }

                    // Core Info Section
                    item {
                        ProfileHeader(
                            profile = profile,
                            resolvedProfileUrl = resolvedProfileUrl,
                            hasActiveStory = hasActiveStory,
                            userStoryGroup = uiState.value.userStoryGroup,
                            isOwnProfile = uiState.value.isOwnProfile,
                            onNavigateToStory = onNavigateToStory,
                            onViewPhoto = onViewPhoto
                        )
                    }

                    // Stats Section
                    item {
                        // Counts are passed as preformatted strings, and the same values go to the
                        // followers and following routes.
                        StatsSection(
                            postCount = currentPostCount.toString(),
                            followerCount = followersCount.toString(),
                            followingCount = followingCount.toString(),
                            onFollowersClick = {
                                onNavigateToFollowers(profile.id, followersCount, profile.fullName ?: profile.username ?: "Student")
                            },
                            onFollowingClick = {
                                onNavigateToFollowing(profile.id, followingCount, profile.fullName ?: profile.username ?: "Student")
                            }
                        )
                    }

                    // Action Buttons
                    item {
                        if (uiState.value.isOwnProfile) {
                            // Edit Profile Button
                            CrushButton(
                                text = "Edit Profile",
                                onClick = onNavigateToEditProfile,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 16.dp, vertical = 8.dp),
                                isPrimary = false
                            )
                        } else {
                            // Follow & Message side by side
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 16.dp, vertical = 8.dp),
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Follow button
                                if (profile.followStatus == "accepted") {
                                    // State: Following -> Dark Green background
                                    CrushButton(
                                        text = "Following",
                                        onClick = { viewModel.unfollowProfile(context) },
                                        modifier = Modifier.weight(1f),
                                        isPrimary = true,
                                        customColor = Color(0xFF10B981)
                                    )
                                } else if (profile.followStatus == "requested") {
                                    // State: Requested -> Amber/Yellow background
                                    CrushButton(
                                        text = "Requested",
                                        onClick = { viewModel.unfollowProfile(context) },
                                        modifier = Modifier.weight(1f),
                                        isPrimary = true,
                                        customColor = Color(0xFFF59E0B)
                                    )
                                } else {
                                    // State: Follow -> Crush Pink background
                                    CrushButton(
                                        text = "Follow",
                                        onClick = { viewModel.followProfile(context) },
                                        isLoading = uiState.value.isLiking,
                                        modifier = Modifier.weight(1f),
                                        isPrimary = true,
                                        customColor = crushPink
                                    )
                                }

                                // Message button
                                CrushButton(
                                    text = "Message",
                                    onClick = {
                                        onNavigateToDirectMessage(
                                            profile.id,
                                            profile.fullName ?: profile.username ?: "Student",
                                            profile.profilePhoto
                                        )
                                    },
                                    isPrimary = false,
                                    customColor = Color(0xFF6366F1), // Modern Indigo
                                    modifier = Modifier.weight(1f)
                                )
                            }
                        }
                    }

                    // Detailed Sections
                    // Basic Information & Achievements
                    item {
                        // The expansion flag is held with remember, not rememberSaveable. It
                        // survives recomposition but resets on configuration change or when this
                        // screen leaves composition.
                        ExpandableBasicInfoSection(
                            isExpanded = expandedInterests.value,
                            onToggle = { expandedInterests.value = !expandedInterests.value },
                            profile = profile,
                            onEditClick = onNavigateToEditProfile,
                            isOwnProfile = uiState.value.isOwnProfile,
                            onNavigateToMatch = onNavigateToMatch
                        )
                    }

                    // Posts & Reels
                    item {
                        // The selected tab is held here rather than in the view model, so it
                        // follows the same remember lifetime as the expansion flag.
                        PostsAndReelsSection(
                            selectedTabIndex = selectedTabIndex.intValue,
                            onTabSelected = { selectedTabIndex.intValue = it },
                            posts = uiState.value.posts,
                            reels = uiState.value.reels,
                            isLoadingPosts = uiState.value.isLoadingPosts,
                            onViewPhoto = onViewPhoto,
                            onToggleLike = { id, isInitialText -> viewModel.toggleLikePostEvent(id, isInitialText) },
                            onToggleFollow = { viewModel.followProfile(context) }
                        )
                    }
                }
            }
        }
    }
}
