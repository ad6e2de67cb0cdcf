package com.example.feature.profile.publicprofile

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.model.PublicUserProfile
import com.example.data.model.StoryUserGroup
import com.example.feature.story.StorySessionState
import com.example.ui.theme.crushDark
import com.example.ui.theme.crushViolet

// Opens the user's story when there is one, otherwise the avatar photo.
private fun onAvatarClick(
    hasStory: Boolean,
    onNavigateToStory: (StoryUserGroup) -> Unit,
    avatarUrl: String?,
    onViewPhoto: (List<String>, Int, String) -> Unit,
    profile: PublicUserProfile,
    uiState: State<PublicProfileUiState>
) {
    if (hasStory) {
        // hasStory is taken to mean userStoryGroup is non-null; if it is null, the !! throws. The
        // story session is launched with this one group before navigating.
        StorySessionState.launch(listOf(publicProfileUiState(uiState).userStoryGroup!!))
        onNavigateToStory(publicProfileUiState(uiState).userStoryGroup!!)
    } else if (!avatarUrl.isNullOrBlank()) {
        onViewPhoto(listOf(avatarUrl), 0, profile.name)
    }
}

private fun viewAvatarPhoto(
    avatarUrl: String?,
    onViewPhoto: (List<String>, Int, String) -> Unit,
    profile: PublicUserProfile
) {
    if (!avatarUrl.isNullOrBlank()) {
        onViewPhoto(listOf(avatarUrl), 0, profile.name)
    }
}

/**
 * Always resets to the first tab, index 0.
 */
private fun selectFirstTab(selectedTabIndex: MutableIntState) {
    setSelectedTabIndex(selectedTabIndex, 0)
}

private fun onFollowersClick(
    onNavigateToFollowers: (Long, String, String) -> Unit,
    profile: PublicUserProfile
) {
    onNavigateToFollowers(profile.id, profile.name, profile.username)
}

private fun onFollowingClick(
    onNavigateToFollowing: (Long, String, String) -> Unit,
    profile: PublicUserProfile
) {
    onNavigateToFollowing(profile.id, profile.name, profile.username)
}

@Composable
private fun FlowRowScope.InterestChips(
    displayedInterests: List<String>,
    remainingCount: Int,
    expandedInterests: MutableState<Boolean>
) {
    // Each interest is shown as given with a "#" prefix. Duplicates are not removed.
    displayedInterests.forEach { interest ->
        Surface(
            shape = RoundedCornerShape(8.dp),
            color = Color(0xFFF6EEF8),
            border = BorderStroke(1.dp, Color(0xFFEADBEE))
        ) {
            Text(
                text = "#$interest",
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                color = crushDark,
                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.SemiBold)
            )
        }
    }

    // Interactive Show More Button
    if (!isInterestsExpanded(expandedInterests) && remainingCount > 0) {
        // Shown only while the list is collapsed and some interests are hidden. Tapping it expands
        // the list, and nothing here collapses it again, so the chip disappears for good.
        Surface(
            modifier = Modifier
                .clickable { setInterestsExpanded(expandedInterests, true) },
            shape = RoundedCornerShape(8.dp),
            color = crushViolet.copy(alpha = 0.1f)
        ) {
            Text(
                text = "+$remainingCount more",
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                color = crushViolet,
                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
            )
        }
    }
}

private fun onUnblockUser(viewModel: PublicProfileViewModel) {
    viewModel.unblockUser()
}

private fun shareProfile(context: Context, profile: PublicUserProfile) {
    val sendIntent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, "Check out @${profile.username} on CRUSH 💗")
    }
    context.startActivity(Intent.createChooser(sendIntent, "Share Profile"))
}

private fun onFollowButtonClick(viewModel: PublicProfileViewModel) {
    viewModel.toggleFollow()
}

@Composable
private fun FollowActionContent(uiState: State<PublicProfileUiState>) {
    Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        // One line, no wrapping and clipped rather than ellipsized, so a narrow button cuts the
        // label off.
        Text(
            if (publicProfileUiState(uiState).isFollowInFlight) "..." else "Following ▼",
            color = Color(0xFF211822),
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Clip
        )
    }
}

private fun onFollowingButtonClick(viewModel: PublicProfileViewModel) {
    // This uses the same toggle as onFollowButtonClick, so both buttons send the same call.
    viewModel.toggleFollow()
}

private fun onMessageClick(
    profile: PublicUserProfile,
    onNavigateToDirectMessage: (Long, String, String) -> Unit
) {
    // Only a positive id opens a conversation. Zero or negative ids are ignored without any
    // feedback.
    if (profile.id > 0L) {
        onNavigateToDirectMessage(profile.id, profile.name, profile.username)
    }
}

// Falls back to the profile id when there is no match id.
private fun onMatchClick(
    profile: PublicUserProfile,
    onNavigateToMatch: (Long) -> Unit
) {
    onNavigateToMatch(profile.matchId ?: profile.id)
}
