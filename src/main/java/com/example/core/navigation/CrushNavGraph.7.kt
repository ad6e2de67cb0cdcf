package com.example.core.navigation

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.example.feature.messages.inbox.MessagesScreen
import com.example.feature.messages.thread.DirectMessageScreen
import com.example.feature.notifications.NotificationsScreen
import com.example.feature.story.CreateStoryScreen

@Composable
fun CrushNavGraph(
    navController: NavHostController,
    startDestination: String,
    pendingDestination: String,
    onDestinationHandled: () -> Unit
) {
    // Keyed on pendingDestination, so this runs once per distinct value. A blank value means
    // nothing is pending, and the same value arriving again does not re-run it.
    LaunchedEffect(pendingDestination) {
        if (pendingDestination.isNotBlank()) {
            // With background backstack routes pending, reset to Landing first
            // and replay those routes before the pending destination.
            val bgRoutes = BackgroundIntentRouter.consumeBackgroundRoutes()
            val isLandingPending = pendingDestination == "landing"

            // On this branch the background routes were already taken from BackgroundIntentRouter
            // but are not replayed.
            if (isLandingPending) {
                navController.navigate(CrushDestinations.LANDING) {
                    // The inclusive pop removes the existing Landing entry and everything above
                    // it. Landing is then pushed again, leaving it alone at the bottom of the
                    // stack.
                    popUpTo(CrushDestinations.LANDING) { inclusive = true }
                    launchSingleTop = true
                }
            } else if (bgRoutes.isNotEmpty()) {
                // Reset to Landing with inclusive=true, then navigate forward
                // through the backstack routes before the pending destination.
                navController.navigate(CrushDestinations.LANDING) {
                    popUpTo(CrushDestinations.LANDING) { inclusive = true }
                    launchSingleTop = true
                }
                // Navigate through any intermediate backstack routes (avoiding dupes)
                for (route in bgRoutes) {
                    // Landing was pushed just above, so replaying it would stack a second copy.
                    // launchSingleTop only stops a route matching the current top entry, so a
                    // repeated route that is not adjacent still gets its own entry.
                    if (route != CrushDestinations.LANDING) {
                        navController.navigate(route) {
                            launchSingleTop = true
                        }
                    }
                }
                // Pushed last so it ends up on top. Back then walks through the replayed routes
                // down to Landing.
                navController.navigate(pendingDestination) {
                    launchSingleTop = true
                }
            } else {
                navController.navigate(pendingDestination) {
                    launchSingleTop = true
                }
            }
            // Runs after navigation has been issued on every non-blank branch, so the caller can
            // clear pendingDestination.
            onDestinationHandled()
        }
    }

    NavHost(
        navController = navController,
        startDestination = startDestination
    ) {
        composable(CrushDestinations.CREATE_STORY) { entry ->
            CreateStoryScreen(
                onClose = {
                    navController.popBackStack()
                },
                onDone = {
                    navController.popBackStack()
                }
            )
        }
        composable(CrushDestinations.MESSAGES) { entry ->
            MessagesScreen(
                onBack = {
                    navController.popBackStack()
                },
                onOpenThread  = { userId, displayName, username ->
                    // Validate params before building route
                    if (userId > 0) {
                        // A userId of zero or less is dropped without navigating or logging.
                        val route = CrushDestinations.directThreadRoute(userId, displayName, username)
                        Log.d("CRUSH_NAV", "source=MessagesInbox targetUserId=$userId targetUsername=$username route=$route")
                        navController.navigate(route)
                    }
                },
                onOpenProfile = { userId ->
                    navController.navigate(CrushDestinations.publicProfileRoute(userId))
                }
            )
        }
        composable(
            route = CrushDestinations.DIRECT_MESSAGE_TEMPLATE,
            arguments = listOf(
                navArgument("userId") { type = NavType.LongType },
                navArgument("name") { type = NavType.StringType; defaultValue = "" },
                navArgument("username") { type = NavType.StringType; defaultValue = "" }
            )
        ) { backStackEntry ->
            val userId = backStackEntry.arguments?.getLong("userId") ?: 0L
            // These two arguments default to "", so a route without them still opens the thread
            // with empty names.
            val name = backStackEntry.arguments?.getString("name") ?: ""
            val username = backStackEntry.arguments?.getString("username") ?: ""
            DirectMessageScreen(
                userId = userId,
                displayName = name,
                username = username,
                onBack = { navController.popBackStack() },
                onOpenProfile = { targetUserId ->
                    navController.navigate(CrushDestinations.publicProfileRoute(targetUserId))
                }
            )
        }

        // ── Notifications ─────────────────────────────────────────────────────
        composable(CrushDestinations.NOTIFICATIONS) { entry ->
            NotificationsScreen(
                onBack = {
                    navController.popBackStack()
                },
                onOpenProfile = { targetUserId ->
                    // Guard against invalid userId
                    if (targetUserId > 0) {
                        navController.navigate(CrushDestinations.publicProfileRoute(targetUserId))
                    }
                },
                onOpenHome = {
                    navController.navigate("home")
                },
                onOpenMessageThread = { userId, displayName, username ->
                    // Guard against invalid userId
                    if (userId > 0) {
                        val route = CrushDestinations.directThreadRoute(userId, displayName, username)
                        navController.navigate(route)
                    }
                },
                onOpenPost = {
                    navController.navigate("home")
                },
                onOpenStory = {
                    navController.navigate("home")
                }
            )
        }

    }
}
