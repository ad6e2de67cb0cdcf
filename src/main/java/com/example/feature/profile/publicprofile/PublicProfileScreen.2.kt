package com.example.feature.profile.publicprofile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.ui.theme.CrushCharcoal
import com.example.ui.theme.CrushDark
import com.example.ui.theme.CrushDarkBg
import com.example.ui.theme.CrushPink
import com.example.ui.theme.CrushWhite
import org.koin.androidx.compose.koinViewModel
import org.koin.core.parameter.parametersOf

/**
 * The view model is keyed by profileId, so each profile shown from the same back stack owner gets
 * its own instance, built with that id as a Koin parameter.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PublicProfileScreen(
    profileId: String,
    onNavigateBack: () -> Unit,
    onNavigateToChat: (String) -> Unit,
    onNavigateToStoryViewer: (String) -> Unit,
    onNavigateToEditProfile: () -> Unit,
    viewModel: PublicProfileViewModel = koinViewModel(key = profileId) { parametersOf(profileId) },
    onNavigateToGlobalSearch: () -> Unit = {},
    onNavigateToSettings: () -> Unit = {},
    onNavigateToGhostMode: () -> Unit = {},
    onNavigateToVibeAnalytics: () -> Unit = {},
    onNavigateToCrushCards: () -> Unit = {},
    onNavigateToGroups: () -> Unit = {},
    onNavigateToReferral: () -> Unit = {},
    onNavigateToHelp: () -> Unit = {}
) {
    val uiState by viewModel.uiState.collectAsState()
    val error by viewModel.error.collectAsState()
    val context = LocalContext.current
    // These flags use remember, not rememberSaveable. They survive recomposition but reset if the
    // activity is recreated.
    var topMenuExpanded by remember { mutableStateOf(false) }
    var selectedTabIndex by remember { mutableIntStateOf(0) }
    var expandedInterests by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // The title falls back to "Profile" until a profile is available, and it
                        // stays on one line.
                        Text(
                            text = uiState.profile?.let { "@${it.username}" } ?: "Profile",
                            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                            color = CrushDark,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                        // Because profile is nullable, the comparison with true treats a missing
                        // profile the same as an unverified one.
                        if (uiState.profile?.isCollegeVerified == true) {
                            Icon(
                                imageVector = Icons.Default.Verified,
                                contentDescription = "Verified Student",
                                modifier = Modifier.size(17.dp),
                                tint = CrushPink
                            )
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack, modifier = Modifier.testTag("public_profile_back_button")) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = CrushDark)
                    }
                },
                actions = {
                    // The overflow menu is only offered once a profile has loaded
                    if (uiState.profile != null) {
                        // The Box anchors the DropdownMenu to the overflow button, so the menu
                        // opens next to it.
                        Box {
                            IconButton(
                                onClick = { topMenuExpanded = true },
                                modifier = Modifier.testTag("public_profile_menu_button")
                            ) {
                                Icon(Icons.Default.MoreVert, "Menu", tint = CrushDark)
                            }
                            DropdownMenu(
                                expanded = topMenuExpanded,
                                onDismissRequest = { topMenuExpanded = false }
                            ) {
                                // The profile is read again at click time. If it is null by then,
                                // nothing is shared, but the menu still closes.
                                DropdownMenuItem(
                                    text = { Text("Share Profile") },
                                    onClick = { 
                                        uiState.profile?.let { viewModel.shareProfile(it, context, it.username) }
                                        topMenuExpanded = false 
                                    },
                                    leadingIcon = { Icon(Icons.Default.Share, "Share") },
                                    modifier = Modifier.testTag("public_profile_menu_share")
                                )
                                // The menu is closed after requesting the dialog, so the dropdown
                                // and the bottom sheet are not both open at once.
                                DropdownMenuItem(
                                    text = { Text("Report Profile") },
                                    onClick = { 
                                        viewModel.toggleReportDialog(true)
                                        topMenuExpanded = false 
                                    },
                                    leadingIcon = { Icon(Icons.Default.Flag, "Report", tint = Color.Red) },
                                    modifier = Modifier.testTag("public_profile_menu_report")
                                )
                            }
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = CrushWhite)
            )
        }
    ) { paddingValues ->
        Box(
            modifier = RootModifier
                .padding(top = paddingValues.calculateTopPadding())
                .background(CrushWhite)
        ) {
            // An error replaces the whole body, even when a profile is already loaded. Retry
            // reloads the same profileId this screen was opened with.
            error?.let { errorMsg ->
                PublicProfileErrorContent(errorMsg = errorMsg, onRetry = { viewModel.loadPublicProfile(profileId) })
            } ?: run {
                // The skeleton shows only on the first load. A reload that starts while a profile
                // is present keeps the existing content visible instead of flashing back to the
                // skeleton.
                if (uiState.isLoading && uiState.profile == null) {
                    PublicProfileLoadingSkeleton()
                } else {
                    // When the screen is not loading, has no error and has no profile, no content
                    // is drawn and only the white background shows.
                    uiState.profile?.let { profile ->
                        LazyColumn(modifier = FillModifier) {
                            // ── 1. Hero Header ──
                            item {
                                PublicProfileHeader(
                                    profile = profile,
                                    storyGroups = uiState.storyGroups,
                                    onAvatarClick = onNavigateToStoryViewer
                                )
                            }

                            // ── 2. Profile Info Section (Identity) ──
                            item {
                                // No id is passed to like, pass or boost. They act on whatever
                                // profile the view model currently holds.
                                PublicProfileInfoSection(
                                    profile = profile,
                                    onLike = { viewModel.likeProfile() },
                                    onPass = { viewModel.passProfile() },
                                    onBoost = { viewModel.boostProfile() }
                                )
                            }

                            // ── 3. Stats Card ──
                            item {
                                PublicProfileStatsSection(
                                    profile = profile,
                                    onNavigateToVibeAnalytics = onNavigateToVibeAnalytics
                                )
                            }

                            // ── 4. Interests ──
                            if (profile.interests.isNotEmpty()) {
                                // The interests item is left out entirely when the list is empty,
                                // so no empty section header appears.
                                item {
                                    PublicProfileInterestsSection(
                                        interests = profile.interests,
                                        expandedInterests = expandedInterests
                                    )
                                }
                            }

                            // ── 5. Quick Actions ──
                            item {
                                PublicProfileActionsSection(
                                    onNavigateToGlobalSearch = onNavigateToGlobalSearch,
                                    onNavigateToSettings = onNavigateToSettings,
                                    onNavigateToGhostMode = onNavigateToGhostMode,
                                    onNavigateToVibeAnalytics = onNavigateToVibeAnalytics,
                                    onNavigateToCrushCards = onNavigateToCrushCards,
                                    onNavigateToGroups = onNavigateToGroups,
                                    onNavigateToReferral = onNavigateToReferral,
                                    onNavigateToHelp = onNavigateToHelp
                                )
                            }

                            // ── 6. Safety & Identity ──
                            item {
                                // The safety section receives the view model itself rather than
                                // individual callbacks.
                                PublicProfileSafetySection(viewModel = viewModel)
                            }

                            // End of profile content
                            item {
                                // The divider and the end marker share one item, so they always
                                // scroll in and out together at the bottom of the list.
                                HorizontalDivider(
                                    modifier = FillModifier.padding(vertical = 24.dp),
                                    color = CrushCharcoal.copy(alpha = 0.05f)
                                )
                                Text(
                                    text = "— End of Profile —",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = CrushDarkBg.copy(alpha = 0.4f),
                                    textAlign = TextAlign.Center,
                                    modifier = FillModifier.padding(bottom = 32.dp)
                                )
                            }
                        }
                    }
                }
            }
            
            // Report Dialog
            if (uiState.showReportDialog) {
                // The sheet is drawn after the content inside the same Box, so it layers over the
                // error, skeleton or profile content alike. Both dismissal paths go through
                // toggleReportDialog(false), so uiState stays the only source of whether the sheet
                // is open.
                ModalBottomSheet(
                    onDismissRequest = { viewModel.toggleReportDialog(false) },
                    containerColor = MaterialTheme.colorScheme.surface
                ) {
                    Box(modifier = FillModifier.padding(16.dp)) {
                        // The sheet opens on showReportDialog alone, not on a loaded profile, so
                        // targetId falls back to an empty string when profile is null.
                        ReportDialogBase(
                            targetId = uiState.profile?.id ?: "",
                            targetType = "profile",
                            onDismiss = { viewModel.toggleReportDialog(false) }
                        )
                    }
                }
            }
        }
    }
}
