package com.example.core.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.example.data.repository.AuthRepository
import com.example.feature.settings.BlockedAccountsScreen
import com.example.feature.settings.ChangePasswordScreen
import com.example.feature.settings.DeleteAccountScreen
import com.example.feature.settings.SafetyCenterScreen
import com.example.feature.settings.SettingsScreen
import kotlinx.coroutines.CoroutineScope

// Settings-related destinations of the navigation graph: each composable screen and the
// navigation callbacks it receives. Logging out and deleting the account both go through
// performLogout.
fun NavGraphBuilder.settingsDestination(
    navController: NavHostController,
    coroutineScope: CoroutineScope,
    authRepository: AuthRepository
) {
    composable(
        route = "settings"
    ) {
        SettingsScreen(
            onNavigateBack = { navController.popBackStack() },
            onNavigateToEditProfile = { navController.navigate("edit_profile") },
            onNavigateToSavedPosts = { navController.navigate("saved_posts") },
            onNavigateToBlockedAccounts = { navController.navigate("blocked_accounts") },
            onNavigateToSafetyCenter = { navController.navigate("safety_center") },
            onNavigateToChangePassword = { navController.navigate("change_password") },
            onNavigateToDeleteAccount = { navController.navigate("delete_account") },
            onLogout = { performLogout(coroutineScope, authRepository, navController) }
        )
    }
}
fun NavGraphBuilder.blockedAccountsDestination(navController: NavHostController) {
    // This route string must match the navigate calls in settings and safety center exactly, or
    // navigate throws for an unknown route.
    composable(
        route = "blocked_accounts"
    ) {
        BlockedAccountsScreen(
            onNavigateBack = { navController.popBackStack() }
        )
    }
}
fun NavGraphBuilder.safetyCenterDestination(navController: NavHostController) {
    composable(
        route = "safety_center"
    ) {
        // Blocked accounts is reachable from here and from settings; its back action returns to
        // whichever screen pushed it.
        SafetyCenterScreen(
            onNavigateBack = { navController.popBackStack() },
            onNavigateToBlockedAccounts = { navController.navigate("blocked_accounts") }
        )
    }
}
fun NavGraphBuilder.changePasswordDestination(navController: NavHostController) {
    composable(
        route = "change_password"
    ) {
        ChangePasswordScreen(
            onNavigateBack = { navController.popBackStack() }
        )
    }
}
/**
 * Takes the same scope and repository as settingsDestination, because both pass them to
 * performLogout.
 */
fun NavGraphBuilder.deleteAccountDestination(
    navController: NavHostController,
    coroutineScope: CoroutineScope,
    authRepository: AuthRepository
) {
    composable(
        route = "delete_account"
    ) {
        // Account deletion ends in the same performLogout call as the settings logout button, not
        // in popBackStack, so whatever that call does afterwards applies after deletion too.
        DeleteAccountScreen(
            onNavigateBack = { navController.popBackStack() },
            onAccountDeleted = { performLogout(coroutineScope, authRepository, navController) }
        )
    }
}
