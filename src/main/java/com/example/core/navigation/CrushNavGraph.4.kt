package com.example.core.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.example.data.repository.AuthRepository
import com.example.feature.main.MainShellScreen
import com.example.feature.profile.viewer.PhotoViewerSessionState

/**
 * startDestination must name a route registered in the NavHost builder below.
 */
@Composable
fun CrushNavGraph(
    navController: NavHostController,
    startDestination: String,
    authRepository: AuthRepository,
    modifier: Modifier = Modifier
) {
    // This scope belongs to the graph, not to the MAIN entry. Work started in it outlives leaving
    // that destination and is cancelled only when CrushNavGraph leaves composition.
    val coroutineScope = rememberCoroutineScope()

    NavHost(
        navController = navController,
        startDestination = startDestination,
        modifier = modifier
    ) {
        // Main shell destination; each callback is remembered against the controller it navigates with.
        composable(
            route = CrushDestinations.MAIN,
        ) {
            // Keeping the same lambda instance across recompositions lets MainShellScreen skip
            // recomposing when only this graph recomposes.
            val onMessages = remember(navController) { { navigateToMessages(navController) } }
            val onNotifications = remember(navController) { { navigateToNotifications(navController) } }
            val onCreatePost = remember(navController) { { navigateToCreatePost(navController) } }
            val onCreateStory = remember(navController) { { navigateToCreateStory(navController) } }
            val onStoryViewer = remember(navController) { { navigateToStoryViewer(navController) } }
            val onPublicProfile = remember(navController) { { userId: Long -> navigateToPublicProfile(navController, userId) } }
            val onMatch = remember(navController) { { matchId: Long -> navigateToMatch(navController, matchId) } }
            // The id, name and username are all encoded into the route, so the follow list needs
            // no shared state.
            val onFollowers = remember(navController) { { id: Long, name: String, username: String -> navigateToFollowers(navController, id, name, username) } }
            val onFollowing = remember(navController) { { id: Long, name: String, username: String -> navigateToFollowing(navController, id, name, username) } }
            val onEditProfile = remember(navController) { { navigateToEditProfile(navController) } }
            val onSettings = remember(navController) { { navigateToSettings(navController) } }
            val onPhotoViewer = remember(navController) { { photos: List<com.example.data.model.Photo>, initialIndex: Int, title: String -> openPhotoViewer(navController, photos, initialIndex, title) } }
            // Keyed on all three captured values, so a new scope, repository or controller gives a
            // fresh lambda instead of one holding stale references.
            val onLogout = remember(coroutineScope, authRepository, navController) { { performLogout(coroutineScope, authRepository, navController) } }
            MainShellScreen(
                onOpenMessages = onMessages,
                onOpenNotifications = onNotifications,
                onOpenCreatePost = onCreatePost,
                onOpenCreateStory = onCreateStory,
                onOpenStoryViewer = onStoryViewer,
                onOpenPublicProfile = onPublicProfile,
                onOpenMatch = onMatch,
                onOpenFollowers = onFollowers,
                onOpenFollowing = onFollowing,
                onEditProfile = onEditProfile,
                onSettings = onSettings,
                onOpenPhotoViewer = onPhotoViewer,
                onLogout = onLogout
            )
        }

    }
}

private fun navigateToMessages(navController: NavHostController) {
    navController.navigate("messages")
}
private fun navigateToNotifications(navController: NavHostController) {
    navController.navigate("notifications")
}
private fun navigateToCreatePost(navController: NavHostController) {
    navController.navigate("create_post")
}
private fun navigateToCreateStory(navController: NavHostController) {
    navController.navigate("create_story")
}
private fun navigateToStoryViewer(navController: NavHostController) {
    navController.navigate("story_viewer")
}
private fun navigateToPublicProfile(navController: NavHostController, userId: Long) {
    navController.navigate(CrushDestinations.publicProfileRoute(userId))
}
private fun navigateToMatch(navController: NavHostController, matchId: Long) {
    navController.navigate(CrushDestinations.matchRoute(matchId))
}
private fun navigateToFollowers(navController: NavHostController, id: Long, name: String, username: String) {
    // Followers and following share one route builder and differ only in the list-type segment.
    navController.navigate(CrushDestinations.followListRoute("followers", id, name, username))
}
private fun navigateToFollowing(navController: NavHostController, id: Long, name: String, username: String) {
    navController.navigate(CrushDestinations.followListRoute("following", id, name, username))
}
private fun navigateToEditProfile(navController: NavHostController) {
    navController.navigate("edit_profile")
}
private fun navigateToSettings(navController: NavHostController) {
    navController.navigate("settings")
}
// Stores the photo session before opening the viewer screen that reads it.
private fun openPhotoViewer(navController: NavHostController, photos: List<com.example.data.model.Photo>, initialIndex: Int, title: String) {
    // The session is filled before navigating so the viewer finds the photos, index and title
    // already set when it first composes. A photo list cannot be carried in a string route.
    PhotoViewerSessionState.open(photos = photos, initialIndex = initialIndex, title = title)
    navController.navigate("photo_viewer")
}
