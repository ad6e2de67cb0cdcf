package com.example.feature.profile.publicprofile

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.data.model.PublicUserProfile

/**
 * Builds the lazy list content of the public profile screen: header, optional highlights,
 * tab row, the selected tab's grid (posts or photos) and a bottom spacer.
 */
private fun LazyListScope.buildProfileContent(
    profile: PublicUserProfile,
    uiState: State<PublicProfileUiState>,
    selectedTabIndex: MutableIntState,
    galleryPhotos: List<String>,
    postsCount: Int,
    followersCount: Int,
    followingCount: Int,
    hasStory: Boolean,
    viewModel: PublicProfileViewModel,
    avatarUrl: String,
    context: Context,
    onNavigateToEditProfile: () -> Unit,
    onNavigateToStory: (String) -> Unit,
    onNavigateToFollowers: (Long, username: String, avatarKey: Int) -> Unit,
    onNavigateToFollowing: (Long, username: String, avatarKey: Int) -> Unit,
    onNavigateToMatch: (Long) -> Unit,
    onNavigateToDirectMessage: (Long, profile: String, photoUrl: String) -> Unit,
    onViewPhoto: (Int, Int, String) -> Unit,
    expandedInterestsDelegate: MutableState<Boolean>
) {
    // Lazy list keys must be unique, so these fixed string keys must not collide with each other
    // or with the row keys.
    item(key = "header") {
        profileHeader(
            hasStory = hasStory, profile = profile,
            uiStateDelegate = uiState, onNavigateToStory = onNavigateToStory,
            avatarUrl = avatarUrl, onViewPhoto = onViewPhoto,
            onNavigateToFollowers = onNavigateToFollowers, onNavigateToFollowing = onNavigateToFollowing,
            selectedTabIndexDelegate = selectedTabIndex,
            postsCount = postsCount,
            followersCount = followersCount,
            followingCount = followingCount,
            viewModel = viewModel,
            expandedInterestsDelegate = expandedInterestsDelegate,
            onNavigateToEditProfile = onNavigateToEditProfile,
            context = context,
            onNavigateToMatch = onNavigateToMatch,
            onNavigateToDirectMessage = onNavigateToDirectMessage,
        )
    }

    // Highlights row (only shown if we have photos)
    if (galleryPhotos.isNotEmpty()) {
        // Emitted only for a non-empty gallery, so the position of every later item shifts by one
        // with it.
        item(key = "highlights") {
            highlightsRow(galleryPhotos, onViewPhoto, profile, context)
        }
    }

    // ── Tab Row (scrolls with content) ─────────────
    item(key = "tab_row") {
        tabRow(selectedTabIndex, uiState, galleryPhotos)
    }

    // ── Tab content ───────────────────────────────────────────────────────
    if (selectedTabIndex.value == 0) {
        // Order matters: the loading check runs before the empty check, so a first load in
        // progress shows the loading item, not the empty state. Once posts exist, a reload keeps
        // the grid visible.
        when {
            uiState.value.isPostsLoading && uiState.value.posts.isEmpty() -> item(key = "posts_loading") {
            }
            uiState.value.posts.isEmpty() -> item(key = "posts_empty") { emptyPostsItem(profile) }
            else -> {
                // 3-column post grid: posts chunked into rows of three.
                val chunkedPosts = uiState.value.posts.chunked(3)
                // chunked(3) leaves a short last row; 7 posts give rows of 3, 3 and 1, so
                // postGridRow must handle fewer than three posts.
                itemsIndexed(
                    items = chunkedPosts,
                    key = { index, row -> postRowKey(index, row) }
                ) { _, row ->
                    postGridRow(row, viewModel, context)
                }
            }
        }
    } else {
        if (galleryPhotos.isEmpty()) {
            item(key = "photos_empty") { emptyPhotosItem(profile) }
        } else {
            // 3-column photo grid for profile photos
            val chunkedPhotos = galleryPhotos.chunked(3)
            // Same chunking as the posts grid; 5 photos give rows of 3 and 2.
            itemsIndexed(
                items = chunkedPhotos,
                key = { index, row -> photoRowKey(index, row) },
            ) { _, row ->
                photoGridRow(row, onViewPhoto, galleryPhotos, profile, context)
            }
        }
    }

    item(key = "bottom_space") {
    }
}

private fun loadProfile(viewModel: PublicProfileViewModel, userId: Long) {
    viewModel.loadProfile(userId)
}
