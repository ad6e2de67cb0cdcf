/*
 * Immutable snapshot of the profile screen, with separate flags for first load, refresh and post
 * loading.
 */
package com.example.feature.profile

import com.example.data.model.PostItem
import com.example.data.model.User

/**
 * Counts default to null, not zero, so an unset count stays distinct from a real zero.
 */
data class ProfileUiState(
    val currentUser: User? = null,
    val followersCount: Int? = null,
    val followingCount: Int? = null,
    val postsCount: Int? = null,
    val ownPosts: List<PostItem> = emptyList(),
    val photosList: List<String> = emptyList(),
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val isPostsLoading: Boolean = false,
    val errorMessage: String? = null,
    val selectedPost: PostItem? = null
)
