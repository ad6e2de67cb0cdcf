package com.example.feature.profile.publicprofile

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.PublicUserProfile
import com.example.ui.components.CrushButton
import com.example.ui.components.CrushOutlinedButton
import com.example.ui.components.CrushUserAvatar
import com.example.ui.theme.crushDark
import com.example.ui.theme.crushPink
import com.example.ui.theme.crushSurfaceLight
import com.example.ui.theme.crushTextSecondaryLight
import com.example.ui.theme.crushViolet
import com.example.ui.theme.crushWhite

// The profile header item of the PublicProfileScreen list,
// with its avatar, post and follower counts, details, interests and action buttons.
@Composable
private fun LazyItemScope.PublicProfileItem(
    profile: PublicUserProfile,
    avatarUrl: String,
    hasStory: Boolean,
    uiState: State<PublicProfileUiState>,
    selectedTabIndex: MutableIntState,
    expandedInterests: MutableState<Boolean>,
    postsCount: Int,
    onNavigateToEditProfile: () -> Unit,
    followersCount: Int,
    followingCount: Int,
    onViewPhoto: (String, String, String) -> Unit,
    onNavigateToStory: (String) -> Unit,
    onNavigateToFollowers: (String, String, String) -> Unit,
    onNavigateToFollowing: (String, String, String) -> Unit,
    viewModel: PublicProfileViewModel,
    onNavigateToMatch: (String) -> Unit,
    onNavigateToDirectMessage: (String, String, String) -> Unit,
    context: Context,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(crushWhite)
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            CrushUserAvatar(
                imageUrl = profile.profilePhoto,
                name = profile.name,
                username = profile.username,
                size = 90.dp,
                border = (if (hasStory) {
                    // The ring depends on the story group in uiState. With no group loaded,
                    // hasUnviewed is not true, so the avatar gets the grey "all viewed" ring
                    // rather than no ring. No ring is drawn only when hasStory is false.
                    val storyGroup = uiState.value.userStoryGroup
                    if (storyGroup?.hasUnviewed == true) {
                        BorderStroke(2.5.dp, androidx.compose.ui.graphics.Brush.linearGradient(listOf(crushPink, crushViolet)))
                    } else {
                        // A grey ring keeps the avatar's size and gap the same when every story
                        // has been viewed.
                        BorderStroke(2.dp, Color(0xFFC0B6C5))
                    }
                } else null),
                borderGap = 3.dp,
                initialsFontSize = 32.sp,
                contentTestTag = "public_profile_avatar",
                onClick = remember(hasStory, uiState, onNavigateToStory, avatarUrl, onViewPhoto, profile) { { handleAvatarTap(hasStory, onNavigateToStory, avatarUrl, onViewPhoto, profile, uiState) } },
                onPhotoClick = remember(avatarUrl, onViewPhoto, profile) { { handlePhotoTap(avatarUrl, onViewPhoto, profile) } }
            )
            
            // This is a fixed gap; the stats row takes all remaining width through its weight.
            Spacer(modifier = Modifier.width(20.dp))
            
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    modifier = Modifier
                        .clickable(onClick = remember { { handlePostsTap(selectedTabIndex) } })
                        .padding(horizontal = 4.dp, vertical = 6.dp)
                        .testTag("public_profile_posts_stat"),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Counts come from parameters, not from profile, so they can differ from any
                    // counts profile carries.
                    Text(text = postsCount.toString(), style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold), color = crushDark)
                    Text(text = "Posts", style = MaterialTheme.typography.bodySmall, color = crushTextSecondaryLight)
                }
                Column(
                    modifier = Modifier
                        .clickable(onClick = remember(onNavigateToFollowers, profile) { { handleFollowersTap(onNavigateToFollowers, profile) } })
                        .padding(horizontal = 4.dp, vertical = 6.dp)
                        .testTag("public_profile_followers_stat"),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(text = followersCount.toString(), style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold), color = crushDark)
                    Text(text = "Followers", style = MaterialTheme.typography.bodySmall, color = crushTextSecondaryLight)
                }
                Column(
                    modifier = Modifier
                        .clickable(onClick = remember(onNavigateToFollowing, profile) { { handleFollowingTap(onNavigateToFollowing, profile) } })
                        .padding(horizontal = 4.dp, vertical = 6.dp)
                        .testTag("public_profile_following_stat"),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(text = followingCount.toString(), style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold), color = crushDark)
                    Text(text = "Following", style = MaterialTheme.typography.bodySmall, color = crushTextSecondaryLight)
                }
            }
        }
        
        // Separates the avatar row from the details column.
        Spacer(modifier = Modifier.height(12.dp))
        
        // Name, age, college, bio, interests and action buttons
        Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(text = profile.name, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold), color = crushDark)
                if (profile.age != null) {
                    // The leading comma makes it read "Name, 21"; there is no age text when age is
                    // null.
                    Text(text = ", ${profile.age}", style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Medium), color = crushTextSecondaryLight)
                }
            }

            // A blank course is treated the same as a missing one.
            val courseLabel = profile.course?.takeIf { it.isNotBlank() }
            // Any non-null academicYear is shown as "Year n" with no range check.
            val yearLabel = profile.academicYear?.let { "Year $it" }
            val academicDetail = listOfNotNull(courseLabel, yearLabel).joinToString(" \u2022 ")
            val collegeLabel = profile.collegeDisplayName?.takeIf { it.isNotBlank() }
            // Blank parts are dropped before joining, so no stray bullets appear. For example,
            // college "Arts", course "Design" and year 2 give "Arts • Design • Year 2". Course
            // alone gives "Design", and nothing at all gives "", which hides the row.
            val schoolLine = listOfNotNull(
                collegeLabel,
                academicDetail.takeIf { it.isNotBlank() },
            ).joinToString(" \u2022 ")
            if (schoolLine.isNotBlank()) {
                Spacer(Modifier.height(3.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Default.School,
                        contentDescription = null,
                        tint = crushViolet,
                        modifier = Modifier.size(15.dp),
                    )
                    Text(
                        text = schoolLine,
                        style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Medium),
                        color = crushDark.copy(alpha = 0.85f),
                        maxLines = 2,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                    )
                }
            }

            // Blank bios are hidden as well as null ones.
            if (!profile.bio.isNullOrBlank()) {
                Spacer(Modifier.height(6.dp))
                // The check above already excludes null, so the empty fallback only satisfies the
                // nullable type.
                Text(text = profile.bio ?: "", style = MaterialTheme.typography.bodyMedium, color = crushDark, lineHeight = 20.sp)
            }
            
            if (profile.interests.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                val isExpanded = interestsExpanded(expandedInterests)
                // Collapsed, only the first 4 interests are shown, in list order.
                val visibleInterests = if (isExpanded) profile.interests else profile.interests.take(4)
                // This is negative or zero when there are 4 or fewer interests, and the "+N more"
                // chip is then skipped. For example, 7 interests collapsed show 4 chips plus "+3
                // more". Expanded, they show all 7 and no chip.
                val remainingCount = profile.interests.size - 4
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    interestsContent(visibleInterests, remainingCount, expandedInterests)
                }
            }

            Spacer(Modifier.height(14.dp))
            // Branch order sets the priority. A blocked profile shows only Unblock, even if it is
            // the viewer's own. The viewer's own profile shows Edit and Share. Everyone else gets
            // Follow, Message and the crush or match row.
            if (profileUiState(uiState).isBlocked) {
                // While an unblock or block is in flight, the button is disabled and shows "...".
                CrushOutlinedButton(
                    text = if (profileUiState(uiState).isBlockInFlight) "..." else "Unblock User",
                    onClick = remember(viewModel) { { handleUnblockTap(viewModel) } },
                    enabled = !profileUiState(uiState).isBlockInFlight,
                    modifier = Modifier.fillMaxWidth().height(44.dp).testTag("public_profile_unblock_button")
                )
            } else if (profileUiState(uiState).isSelf) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    CrushOutlinedButton(
                        text = "Edit Profile",
                        onClick = onNavigateToEditProfile,
                        icon = Icons.Default.Edit,
                        modifier = Modifier.weight(1f).height(44.dp).testTag("public_profile_edit_button")
                    )
                    CrushOutlinedButton(
                        text = "Share Profile",
                        onClick = remember(context, profile) { { handleShareTap(context, profile) } },
                        icon = Icons.Default.Share,
                        modifier = Modifier.weight(1f).height(44.dp).testTag("public_profile_share_button")
                    )
                }
            } else {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                    // "Following" surface or "Follow" button
                    if (profile.isFollowing) {
                        Surface(
                            modifier = Modifier
                                .weight(1f)
                                .height(44.dp)
                                .clickable(
                                    enabled = !profileUiState(uiState).isFollowInFlight,
                                    onClick = remember(viewModel) { { handleFollowingButtonTap(viewModel) } },
                                )
                                .testTag("public_profile_following_button"),
                            shape = RoundedCornerShape(12.dp),
                            color = Color(0xFFFBF4FA),
                            border = BorderStroke(1.dp, crushPink.copy(alpha = 0.4f)),
                        ) {
                            followingButtonContent(uiState)
                        }
                    } else {
                    // While a follow is in flight, the button is disabled and its label becomes
                    // "...".
                    CrushButton(
                        text = if (profileUiState(uiState).isFollowInFlight) "..." else "Follow",
                        onClick = remember(viewModel) { { handleFollowTap(viewModel) } },
                        enabled = !profileUiState(uiState).isFollowInFlight,
                        modifier = Modifier.weight(1f).height(44.dp).testTag("public_profile_follow_button")
                    )
                    }
                    // "Message" button (outline)
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .height(44.dp)
                            .clickable(onClick = remember(profile, onNavigateToDirectMessage) { { handleMessageTap(profile, onNavigateToDirectMessage) } })
                            .testTag("public_profile_message_button"),
                        shape = RoundedCornerShape(12.dp),
                        color = crushWhite,
                        border = BorderStroke(1.dp, Color(0xFFE2D6E6))
                    ) { com.example.feature.profile.publicprofile.messageLabel() }
                }

                // Either the isMatched flag or a crushStatus of "matched" shows the matched
                // button. Among unmatched profiles, only "sent" gets the inert sent pill. Null or
                // any other status shows the Secret Crush button.
                if (!profile.isMatched && profile.crushStatus != "matched") {
                    if (profile.crushStatus == "sent") {
                        // The sent state has no clickable modifier, so once a crush is sent the
                        // row does nothing on tap.
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(44.dp)
                                .testTag("public_profile_crush_sent_button"),
                            shape = RoundedCornerShape(12.dp),
                            color = Color(0xFFF7ECF8),
                            border = BorderStroke(1.dp, crushPink.copy(alpha = 0.35f)),
                        ) {
                            com.example.feature.profile.publicprofile.sentLabel()
                        }
                    } else {
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(44.dp)
                                .clickable(
                                    enabled = !profileUiState(uiState).isCrushInFlight,
                                    onClick = remember(viewModel) { { handleCrushTap(viewModel) } },
                                )
                                .testTag("public_profile_secret_crush_button"),
                            shape = RoundedCornerShape(12.dp),
                            color = Color(0xFFFCF7FC),
                            border = BorderStroke(1.dp, crushPink.copy(alpha = 0.45f)),
                        ) {
                            secretCrushContent(uiState)
                        }
                    }
                } else {
                    // The Surface color is transparent, so the gradient drawn by the modifier's
                    // background shows through. Both use the same 12dp rounded shape, so the
                    // corners match.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(44.dp)
                            .background(
                                brush = androidx.compose.ui.graphics.Brush.horizontalGradient(listOf(crushPink, crushViolet)),
                                shape = RoundedCornerShape(12.dp)
                            )
                            .clickable(onClick = remember(profile, onNavigateToMatch) { { handleMatchTap(profile, onNavigateToMatch) } })
                            .testTag("public_profile_matched_button"),
                        shape = RoundedCornerShape(12.dp),
                        color = Color.Transparent
                    ) { com.example.feature.profile.publicprofile.matchedLabel() }
                }
            }
            }
        }
    }
}

// -----------------------------------------------------------------------------
// Section: handlers
// -----------------------------------------------------------------------------

private fun handleAvatarTap(hasStory: Boolean, onNavigateToStory: (String) -> Unit, avatarUrl: String, onViewPhoto: (String, String, String) -> Unit, profile: PublicUserProfile, uiState: State<PublicProfileUiState>) {
    // Stories win over the photo. Tapping opens the first story of the group. If hasStory is true
    // but no story id is loaded yet, it falls back to the photo viewer. A blank avatarUrl makes
    // the tap do nothing, and uid is passed as both the second and third argument.
    if (hasStory) {
        val storyId = uiState.value.userStoryGroup?.stories?.firstOrNull()?.storyId
        if (storyId != null) onNavigateToStory(storyId) else if (avatarUrl.isNotBlank()) onViewPhoto(avatarUrl, profile.uid, profile.uid)
    } else if (avatarUrl.isNotBlank()) {
        onViewPhoto(avatarUrl, profile.uid, profile.uid)
    }
}

/**
 * The photo tap skips the story check and only opens the viewer when avatarUrl is not blank.
 */
private fun handlePhotoTap(avatarUrl: String, onViewPhoto: (String, String, String) -> Unit, profile: PublicUserProfile) {
    if (avatarUrl.isNotBlank()) onViewPhoto(avatarUrl, profile.uid, profile.uid)
}

/**
 * Only the shared tab state changes here; the item itself doesn't navigate.
 */
private fun handlePostsTap(selectedTabIndex: MutableIntState) {
    selectedTabIndex.intValue = 0
}

private fun handleFollowersTap(onNavigateToFollowers: (String, String, String) -> Unit, profile: PublicUserProfile) {
    // Arguments go in the order uid, name, username, which is the same order the Following and
    // Message handlers use.
    onNavigateToFollowers(profile.uid, profile.name, profile.username)
}

private fun handleFollowingTap(onNavigateToFollowing: (String, String, String) -> Unit, profile: PublicUserProfile) {
    onNavigateToFollowing(profile.uid, profile.name, profile.username)
}

@Composable
private fun androidx.compose.foundation.layout.FlowRowScope.interestsContent(
    visibleInterests: List<String>,
    remainingCount: Int,
    expandedInterests: MutableState<Boolean>
) {
    // Each chip's colours and icon come from interestMeta for that tag.
    visibleInterests.forEach { tag ->
        val meta = interestMeta(tag)
        Surface(
            shape = RoundedCornerShape(20.dp),
            color = meta.bgColor,
            border = null
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                Icon(meta.icon, null, modifier = Modifier.size(13.dp), tint = meta.textColor)
                Text(text = tag, style = MaterialTheme.typography.labelSmall, color = meta.textColor)
            }
        }
    }
    // The chip appears only while collapsed and while interests are hidden. That is the same check
    // used when choosing visibleInterests.
    if (remainingCount > 0 && !interestsExpanded(expandedInterests)) {
        Surface(
            shape = RoundedCornerShape(20.dp),
            color = crushSurfaceLight,
            border = BorderStroke(1.dp, Color(0xFFCCD3DE))
        ) {
            Text(
                text = "+$remainingCount more",
                style = MaterialTheme.typography.labelSmall,
                color = crushTextSecondaryLight,
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
            )
        }
    }
}

private fun handleUnblockTap(viewModel: PublicProfileViewModel) {
    viewModel.unblockUser()
}

private fun handleShareTap(context: Context, profile: PublicUserProfile) {
    // This shares plain text with the profile's name only; no uid or username is included.
    val sendIntent = Intent().apply {
        action = Intent.ACTION_SEND
        putExtra(Intent.EXTRA_TEXT, "Check out ${profile.name} on Crush! 💖")
        type = "text/plain"
    }
    // A null title shows the system chooser with its default heading.
    val shareIntent = Intent.createChooser(sendIntent, null)
    // Starts the chooser from the given Context, which comes from the calling composable.
    context.startActivity(shareIntent)
}

/**
 * Tapping the Following pill unfollows at once, with no confirmation step.
 */
private fun handleFollowingButtonTap(viewModel: PublicProfileViewModel) {
    viewModel.unfollowUser()
}

private fun handleFollowTap(viewModel: PublicProfileViewModel) {
    viewModel.followUser()
}

private fun handleMessageTap(profile: PublicUserProfile, onNavigateToDirectMessage: (String, String, String) -> Unit) {
    onNavigateToDirectMessage(profile.uid, profile.name, profile.username)
}

@Composable
private fun followingButtonContent(uiState: State<PublicProfileUiState>) {
    Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
        // The spinner replaces the label, and the 44dp height keeps the button from resizing.
        if (profileUiState(uiState).isFollowInFlight) {
            ActivityIndicator(Modifier.size(20.dp))
        } else {
            Text("Following 💕", style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold), color = crushPink)
        }
    }
}

@Composable
private fun secretCrushContent(uiState: State<PublicProfileUiState>) {
    Row(
        modifier = Modifier.fillMaxSize(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        if (profileUiState(uiState).isCrushInFlight) {
            ActivityIndicator(Modifier.size(20.dp))
        } else {
            Text("🔥", fontSize = 20.sp)
            Spacer(Modifier.width(8.dp))
            Text(
                "Secret Crush",
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
                color = crushPink,
            )
        }
    }
}

private fun handleCrushTap(viewModel: PublicProfileViewModel) {
    viewModel.sendSecretCrush()
}

/**
 * Only the uid is needed by the match destination.
 */
private fun handleMatchTap(profile: PublicUserProfile, onNavigateToMatch: (String) -> Unit) {
    onNavigateToMatch(profile.uid)
}
