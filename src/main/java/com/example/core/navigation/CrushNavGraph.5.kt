package com.example.core.navigation

import android.util.Log
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.example.feature.profile.edit.EditProfileScreen
import com.example.feature.profile.publicprofile.PublicProfileScreen
import com.example.feature.profile.publicprofile.PublicProfileViewModel
import com.example.feature.profile.viewer.PhotoViewerSessionState
import com.example.feature.settings.SavedPostsScreen
import com.example.feature.story.StorySessionState

// Navigation destinations for saved posts, edit profile and public profile,
// and the argument builders that go with them.

private const val NAV_DIAG_TAG = "CRUSH_NAV"
/**
 * This route has no argument placeholders. Viewer content travels only through
 * PhotoViewerSessionState.
 */
private const val ROUTE_PHOTO_VIEWER = "photo_viewer"

internal fun NavGraphBuilder.savedPostsScreen(
    navController: NavHostController,
    enterTransition: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition,
    exitTransition: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition,
    popForwardTransition: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition,
    popBackwardTransition: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition,
) {
    composable(
        route = CrushDestinations.SAVED_POSTS,
        enterTransition = enterTransition,
        exitTransition = exitTransition,
        popEnterTransition = popForwardTransition,
        popExitTransition = popBackwardTransition,
    ) {
        // onOpenPhoto stores the photos, index and title in PhotoViewerSessionState before
        // navigating. ROUTE_PHOTO_VIEWER carries no arguments, so swapping these two steps would
        // open the viewer with whatever session was stored last.
        SavedPostsScreen(
            onBack = { navController.popBackStack() },
            onOpenProfile = { userId ->
                navController.navigate(CrushDestinations.publicProfileRoute(userId))
            },
            onOpenPhoto = { photos, index, title ->
                PhotoViewerSessionState.open(photos, index, title)
                navController.navigate(ROUTE_PHOTO_VIEWER)
            },
        )
    }
}

private fun NavGraphBuilder.editProfileScreen(
    navController: NavHostController,
    enterTransition: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition,
    exitTransition: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition,
    popForwardTransition: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition,
    popBackwardTransition: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition,
) {
    composable(
        route = CrushDestinations.EDIT_PROFILE,
        enterTransition = enterTransition,
        exitTransition = exitTransition,
        popEnterTransition = popForwardTransition,
        popExitTransition = popBackwardTransition,
    ) {
        EditProfileScreen(
            onBack = { navController.popBackStack() },
        )
    }
}

private fun NavGraphBuilder.publicProfileScreen(
    navController: NavHostController,
    enterTransition: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition,
    exitTransition: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition,
    popForwardTransition: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition,
    popBackwardTransition: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition,
) {
    composable(
        route = CrushDestinations.PUBLIC_PROFILE_ROUTE,
        arguments =
            listOf(
                navArgument("userId") {
                    // The userId segment is parsed as a Long. When the argument is absent, the
                    // read below falls back to 0L.
                    type = NavType.LongType
                },
            ),
        enterTransition = enterTransition,
        exitTransition = exitTransition,
        popEnterTransition = popForwardTransition,
        popExitTransition = popBackwardTransition,
    ) { backStackEntry ->
        val userId = backStackEntry.arguments?.getLong("userId") ?: 0L
        // viewModel() here is scoped to this back stack entry, so each public profile pushed onto
        // the stack gets its own PublicProfileViewModel instance.
        val publicProfileViewModel = viewModel<PublicProfileViewModel>()

        // onOpenStory wraps the single story in a one-element list for StorySessionState before
        // navigating. The story_viewer and edit_profile routes are literal strings, so they must
        // match the routes those destinations register.
        PublicProfileScreen(
            userId = userId,
            onBack = { navController.popBackStack() },
            onOpenMatch = { matchId ->
                navController.navigate(CrushDestinations.matchRoute(matchId))
            },
            onRequestAnonymousMatch = { targetUserId, targetUserName, targetUsername ->
                if (targetUserId > 0) {
                    // Reached only for a positive targetUserId. A zero or negative id drops the
                    // request without navigating.
                    val route =
                        CrushDestinations.directThreadRoute(
                            userId = targetUserId,
                            name = targetUserName,
                            username = targetUsername,
                        )
                    Log.d(
                        NAV_DIAG_TAG,
                        "source=PublicProfile " +
                            "targetUserId=$targetUserId " +
                            "targetUsername=$targetUsername " +
                            "route=$route",
                    )
                    // Navigation happens after the route is logged, so every direct thread opened
                    // from a public profile leaves one CRUSH_NAV line.
                    navController.navigate(route)
                }
            },
            onOpenFollowers = { targetUserId, targetUserName, targetUsername ->
                navController.navigate(
                    CrushDestinations.followListRoute(
                        loneType = "followers",
                        userId = targetUserId,
                        userName = targetUserName,
                        username = targetUsername,
                    ),
                )
            },
            onOpenFollowing = { targetUserId, targetUserName, targetUsername ->
                navController.navigate(
                    CrushDestinations.followListRoute(
                        loneType = "following",
                        userId = targetUserId,
                        userName = targetUserName,
                        username = targetUsername,
                    ),
                )
            },
            onOpenAlbum = { photos, initialIndex, title ->
                PhotoViewerSessionState.open(photos, initialIndex, title)
                navController.navigate(ROUTE_PHOTO_VIEWER)
            },
            onOpenStory = { story ->
                StorySessionState.launch(listOf(story))
                navController.navigate("story_viewer")
            },
            onEditProfile = {
                navController.navigate("edit_profile")
            },
            viewModel = publicProfileViewModel,
        )
    }
}

// ── Builders for typed navigation arguments ────────────────────────

private val stringArgument = { navArg: androidx.navigation.NavArgumentBuilder ->
    navArg.type = NavType.StringType
}

/**
 * The matching route segment must parse as a Long.
 */
private val longArgument = { navArg: androidx.navigation.NavArgumentBuilder ->
    navArg.type = NavType.LongType
}

/**
 * The empty default makes this argument optional. A route that omits it yields "" rather than
 * failing to match.
 */
private val stringArgumentWithEmptyDefault = { navArg: androidx.navigation.NavArgumentBuilder ->
    navArg.type = NavType.StringType
    navArg.defaultValue = ""
}
