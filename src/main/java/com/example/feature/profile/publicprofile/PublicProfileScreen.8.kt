package com.example.feature.profile.publicprofile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridOn
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Tab
import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.crushPink
import com.example.ui.theme.crushTextSecondaryLight

// Tab indicator and tab row content of the public profile screen. Uses these helpers declared
// elsewhere in this file:
// private fun uiStateValue(uiState: State<PublicProfileUiState>): PublicProfileUiState
// private fun selectedTabIndexValue(selectedTabIndex: MutableIntState): Int
// private fun setSelectedTabIndexValue(selectedTabIndex: MutableIntState, value: Int)
@Composable
private fun TabIndicator(
    selectedTabIndex: androidx.compose.runtime.MutableIntState,
    tabPositions: List<TabPosition>
) {
    // Each tint, colour and weight reads the same selected index, so they switch together.
    TabRowDefaults.SecondaryIndicator(
        modifier = with(TabRowDefaults) {
            // with(TabRowDefaults) is needed because tabIndicatorOffset is declared inside
            // TabRowDefaults. The selected index must be a valid position in tabPositions, or this
            // lookup throws IndexOutOfBoundsException.
            Modifier.tabIndicatorOffset(tabPositions[selectedTabIndexValue(selectedTabIndex)])
        },
        height = 2.dp,
        color = crushPink
    )
}

/**
 * Index 0 is Posts and index 1 is Photos. These indices follow the order the two tabs are emitted
 * here, which is the order tabPositions uses, so reordering the tabs moves the indicator to the
 * wrong one.
 */
@Composable
private fun PublicProfileTabs(
    selectedTabIndex: androidx.compose.runtime.MutableIntState,
    uiState: State<PublicProfileUiState>,
    galleryPhotos: List<com.example.core.model.PublicPhotoDetails>
) {
    Tab(
        selected = selectedTabIndexValue(selectedTabIndex) == 0,
        onClick = { setSelectedTabIndexValue(selectedTabIndex, 0) },
        text = {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The icon has no content description because the label beside it names the tab.
                Icon(
                    imageVector = Icons.Filled.GridOn,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = if (selectedTabIndexValue(selectedTabIndex) == 0) crushPink else crushTextSecondaryLight
                )
                Text(
                    text = "Posts (${uiStateValue(uiState).posts.size})",
                    color = if (selectedTabIndexValue(selectedTabIndex) == 0) crushPink else crushTextSecondaryLight,
                    fontWeight = if (selectedTabIndexValue(selectedTabIndex) == 0) FontWeight.Bold else FontWeight.Normal
                )
            }
        }
    )
    Tab(
        selected = selectedTabIndexValue(selectedTabIndex) == 1,
        onClick = { setSelectedTabIndexValue(selectedTabIndex, 1) },
        text = {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Icon(
                    imageVector = Icons.Filled.PhotoLibrary,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = if (selectedTabIndexValue(selectedTabIndex) == 1) crushPink else crushTextSecondaryLight
                )
                Text(
                    text = "Photos (${galleryPhotos.size})",
                    color = if (selectedTabIndexValue(selectedTabIndex) == 1) crushPink else crushTextSecondaryLight,
                    fontWeight = if (selectedTabIndexValue(selectedTabIndex) == 1) FontWeight.Bold else FontWeight.Normal
                )
            }
        }
    )
}
