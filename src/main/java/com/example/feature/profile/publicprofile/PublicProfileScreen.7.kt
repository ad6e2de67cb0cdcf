package com.example.feature.profile.publicprofile

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.PublicUserProfile
import com.example.ui.theme.CrushPink
import com.example.ui.theme.CrushWhite

/**
 * Order matters: position 0 is Gallery and 1 is Profile Details, and selectedTabIndex values index
 * into this list.
 */
private val PublicProfileTabs = listOf("Gallery", "Profile Details")

/**
 * Only opens the confirmation dialog; nothing is sent from here.
 */
private fun openCrushConfirm(viewModel: PublicProfileViewModel) {
    viewModel.openCrushConfirmDialog()
}

@Composable
private fun CrushLabel(uiState: PublicProfileUiState) {
    Row(
        modifier = Modifier.fillMaxSize(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        Text(
            text = "♡",
            color = CrushPink,
            fontSize = 16.sp
        )

        Spacer(Modifier.width(6.dp))

        // While a crush request is in flight the label reads "Sending..."; one clipped, unwrapped
        // line keeps either text on a single row.
        Text(
            text = if (uiState.isCrushInFlight) "Sending..." else "Send Secret Crush",
            color = CrushPink,
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
            maxLines = 1,
            overflow = TextOverflow.Clip,
            softWrap = false
        )
    }
}

/**
 * Declared on LazyListScope so it can be added as items inside an outer lazy list.
 */
private fun LazyListScope.GalleryRow(
    galleryPhotos: List<String>,
    onViewPhoto: (List<String>, Int, String) -> Unit,
    profile: PublicUserProfile,
    context: Context
) {
    // The whole horizontal gallery is one item of the outer list, and the nested LazyRow scrolls
    // on its own.
    item {
        Column(
            modifier = Modifier.fillMaxWidth().background(CrushWhite).padding(bottom = 12.dp)
        ) {
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // Index is zero-based, so the description numbers photos from 1: index 0 reads as
                // photo 1.
                itemsIndexed(
                    items = galleryPhotos) { index, photoUrl ->
                    ProfilePhotoTile(
                        photoRef = photoUrl,
                        size = 140.dp,
                        shape = RoundedCornerShape(22.dp),
                        modifier = Modifier.clickable {
                            // The viewer gets the full photo list and the tapped index, titled by
                            // name, then username, then the default fallback.
                            onViewPhoto(
                                galleryPhotos,
                                index,
                                profile.name ?: profile.username ?: PublicProfileStringsV2.DEFAULT_USER_FALLBACK
                            )
                        },
                        contentDescription = "${profile.name ?: PublicProfileStringsV2.DEFAULT_USER_FALLBACK} ${context.getString(com.example.core.assets.R.string.cd_photo)} ${index + 1}"
                    )
                }
            }
        }
    }
}

private fun LazyListScope.GalleryTabs(
    selectedTabIndex: MutableIntState,
    uiState: PublicProfileUiState,
    galleryPhotos: List<String>
) {
    item {
        Column(modifier = Modifier.fillMaxWidth()) {
            // The indicator clamps the selected index into the tab positions, so a stored value
            // outside the range still draws on the first or last tab instead of throwing.
            TabRow(
                selectedTabIndex = selectedTabIndex.intValue,
                containerColor = CrushWhite,
                contentColor = CrushPink,
                indicator = { tabPositions ->
                    TabRowDefaults.SecondaryIndicator(
                        Modifier.tabIndicatorOffset(
                            tabPositions[selectedTabIndex.intValue.coerceIn(
                                0,
                                tabPositions.lastIndex
                            )]
                        ),
                        color = CrushPink
                    )
                },
                divider = {}
            ) {
                // Each tab's index is its position in PublicProfileTabs, and a click writes that
                // index into the shared state that drives the indicator.
                PublicProfileTabs.forEachIndexed { index, title ->
                    val isSelected = selectedTabIndex.intValue == index
                    Tab(
                        selected = isSelected,
                        onClick = { selectedTabIndex.intValue = index },
                        text = {
                            Text(
                                text = title,
                                style = MaterialTheme.typography.labelLarge.copy(
                                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                                )
                            )
                        })
                }
            }
        }
    }
}
