package com.example.core.navigation

import android.util.Log
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.example.data.model.FollowListMode
import com.example.feature.create.CreatePostScreen
import com.example.feature.match.MatchScreen
import com.example.feature.match.MatchViewModel
import com.example.feature.profile.follow.FollowersFollowingScreen
import com.example.feature.profile.viewer.FullscreenPhotoViewerScreen
import com.example.feature.profile.viewer.PhotoViewerSessionState
import com.example.feature.story.StorySessionState
import com.example.feature.story.StoryViewerScreen

@Composable
fun followersFollowingDestination(navController: NavHostController, animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    val modeStr = backStackEntry.arguments?.getString("mode") ?: "followers"
    // Bundle.getLong returns 0 for an absent key, so 0 is the "no user" value even when the bundle
    // exists.
    val userId = backStackEntry.arguments?.getLong("userId") ?: 0L
    val name = backStackEntry.arguments?.getString("name") ?: ""
    val username = backStackEntry.arguments?.getString("username") ?: ""

    // Any value other than "following", ignoring case, including a missing argument, opens the
    // followers list.
    val mode = if (modeStr.equals("following", ignoreCase = true)) FollowListMode.FOLLOWING else FollowListMode.FOLLOWERS
    
    // The photo viewer route carries no arguments. The session state is set first so the viewer
    // can read the URL and caption.
    FollowersFollowingScreen(
        mode = mode,
        targetUserId = userId,
        targetDisplayName = name,
        targetUsername = username,
        onBack = { navController.popBackStack() },
        onNavigateToProfile = { profileUserId ->
            navController.navigate(CrushDestinations.publicProfileRoute(profileUserId))
        },
        onOpenPhotoViewer = { url, caption ->
            PhotoViewerSessionState.openSingle(url, caption)
            navController.navigate("photo_viewer")
        }
    )
}

/**
 * getLong above only reads arguments declared with this type.
 */
fun NavArgumentBuilder.longArgumentType() {
    type = NavType.LongType
}

@Composable
fun fullscreenPhotoViewerDestination(navController: NavHostController, animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    // The session is cleared before popping, so a later viewer never shows this photo.
    FullscreenPhotoViewerScreen(
        onClose = {
            PhotoViewerSessionState.close()
            navController.popBackStack()
        }
    )
}

@Composable
fun matchDestination(navController: NavHostController, animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    // A missing matchId arrives as 0.
    val matchId = backStackEntry.arguments?.getLong("matchId") ?: 0L
    val matchViewModel: MatchViewModel = viewModel()

    MatchScreen(
        matchId = matchId,
        onBackClick = { navController.popBackStack() },
        onNavigateToProfile = { userId ->
            navController.navigate(CrushDestinations.publicProfileRoute(userId))
        },
        onOpenDirectConversation = { targetUserId, targetName, targetUsername ->
            if(targetUserId > 0L) {
                // Only reached for positive ids. Zero or negative ids leave the user on the match
                // screen.
                val route = CrushDestinations.directThreadRoute(targetUserId, targetName, targetUsername)
                Log.d("CRUSH_NAV", "source=MatchScreen targetUserId=$targetUserId targetUsername=$targetUsername route=$route")
                navController.navigate(route)
            }
        },
        viewModel = matchViewModel
    )
}

@Composable
fun storyViewerDestination(navController: NavHostController, animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    // The story data comes from StorySessionState, not from route arguments, so the caller must
    // fill it before navigating here.
    val groups = StorySessionState.activeGroups
    val initialGroupIndex = StorySessionState.initialGroupIndex
    val initialStoryIndex = StorySessionState.initialStoryIndex
    
    StoryViewerScreen(
        groups = groups,
        initialGroupIndex = initialGroupIndex,
        initialStoryIndex = initialStoryIndex,
        onClose = {
            StorySessionState.close()
            navController.popBackStack()
        },
        onProfileClick = { profileUserId ->
            StorySessionState.close()
            navController.popBackStack()
            navController.navigate(CrushDestinations.publicProfileRoute(profileUserId))
        },
        onRefresh = {
            // Señal para recargar las historias
            StorySessionState.refreshTrigger++
        }
    )
}

@Composable
fun createPostDestination(navController: NavHostController, animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    // Creating a post and closing both just leave the screen.
    CreatePostScreen(
        onPostCreated = { navController.popBackStack() },
        onClose = { navController.popBackStack() }
    )
}
