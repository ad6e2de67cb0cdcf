package com.example.core.navigation

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.example.data.repository.AuthRepository
import kotlinx.coroutines.CoroutineScope

// Registers the login, registration, onboarding, settings and content routes on the NavHost.
fun NavGraphBuilder.addCrushDestinations(
    pendingDestination: String?,
    navController: NavHostController,
    onDestinationHandled: () -> Unit,
    sessionErrorMessage: MutableState<String?>,
    pendingRegistrationEmail: MutableState<String>,
    pendingOtpCountdown: MutableIntState,
    coroutineScope: CoroutineScope,
    authRepository: AuthRepository,
) {
    // Splash gets the pending destination along with the callback that reports it handled.
    composable("splash") {
        splashScreen(pendingDestination, navController, onDestinationHandled, sessionErrorMessage)
    }
    composable("login") {
        loginScreen(navController)
    }
    composable("forgot_password") {
        forgotPasswordScreen(navController)
    }
    composable("forgot_password_verify") {
        forgotPasswordVerifyScreen(navController)
    }
    composable("forgot_password_new_password") {
        forgotPasswordNewPasswordScreen(navController)
    }
    composable("forgot_password_success") {
        forgotPasswordSuccessScreen(navController)
    }
    // register and register_otp receive the same caller-owned state objects, which live outside
    // the back stack. The email and countdown set on one screen are therefore still there when the
    // other composes.
    composable("register") {
        registerScreen(
            navController = navController,
            pendingRegistrationEmail = pendingRegistrationEmail,
            pendingOtpCountdown = pendingOtpCountdown,
        )
    }
    composable("register_otp") {
        registerOtpScreen(
            navController = navController,
            pendingRegistrationEmail = pendingRegistrationEmail,
            pendingOtpCountdown = pendingOtpCountdown,
        )
    }
    // sessionErrorMessage is the same state object that splash and the onboarding screens receive,
    // so a message written by any of them is visible here.
    composable("session_error") {
        sessionErrorScreen(navController, coroutineScope, authRepository, sessionErrorMessage)
    }

    composable("onboarding_select_college") {
        onboardingSelectCollegeScreen(coroutineScope, authRepository, navController, sessionErrorMessage = sessionErrorMessage)
    }
    composable("onboarding_verify_college") {
        onboardingVerifyCollegeScreen(coroutineScope, authRepository, navController, sessionErrorMessage = sessionErrorMessage)
    }
    composable("onboarding_profile_details") {
        onboardingProfileDetailsScreen(coroutineScope, authRepository, navController, sessionErrorMessage = sessionErrorMessage)
    }
    composable("onboarding_profile_photo") {
        onboardingProfilePhotoScreen(coroutineScope, authRepository, navController, sessionErrorMessage = sessionErrorMessage)
    }
    composable("onboarding_interests") {
        onboardingInterestsScreen(coroutineScope, authRepository, navController, sessionErrorMessage = sessionErrorMessage)
    }
    composable("home") {
        homeScreen(navController, coroutineScope, authRepository)
    }

    composable("settings") {
        settingsScreen(navController, coroutineScope, authRepository)
    }
    composable("blocked_accounts") {
        blockedAccountsScreen(navController)
    }
    composable("safety_center") {
        safetyCenterScreen(navController)
    }
    composable("change_password") {
        changePasswordScreen(navController)
    }
    composable("delete_account") {
        deleteAccountScreen(navController, coroutineScope, authRepository)
    }
    composable("saved_posts") {
        savedPostsScreen(navController)
    }
    composable("edit_profile") {
        editProfileScreen(navController)
    }
    // userId is a path segment, so "profile/" with no id does not match this route.
    composable(
        route = "profile/{userId}",
        arguments = listOf(navArgument("userId", ::profileUserIdArgument)),
    ) { backStackEntry ->
        profileScreen(navController, backStackEntry)
    }
    // mode and userId are path segments that must be present for a URI to match this route, while
    // name and username come after "?" as query arguments. Each navArgument name must equal its
    // placeholder, or the value never reaches backStackEntry.
    composable(
        route = "follow_list/{mode}/{userId}?name={name}&username={username}",
        arguments = listOf(
            navArgument("mode", ::followModeArgument),
            navArgument("userId", ::followUserIdArgument),
            navArgument("name", ::followNameArgument),
            navArgument("username", ::followUsernameArgument),
        ),
    ) { backStackEntry ->
        followListScreen(navController, backStackEntry)
    }
    composable("photo_viewer") {
        photoViewerScreen(navController)
    }
    composable(
        route = "match/{matchId}",
        arguments = listOf(navArgument("matchId", ::matchIdArgument)),
    ) { backStackEntry ->
        matchScreen(navController, backStackEntry)
    }
    composable("story_viewer") {
        storyViewerScreen(navController)
    }
    composable("create_post") {
        createPostScreen(navController)
    }
    composable("create_story") {
        createStoryScreen(navController)
    }
    composable("messages") {
        messagesScreen(navController)
    }
    // This route is separate from "messages" because a route matches only when its whole pattern
    // matches, so plain "messages" never lands here.
    composable(
        route = "messages/user/{userId}?name={name}&username={username}",
        arguments = listOf(
            navArgument("userId", ::messagesUserIdArgument),
            navArgument("name", ::messagesNameArgument),
            navArgument("username", ::messagesUsernameArgument),
        ),
    ) { backStackEntry ->
        messagesUserScreen(navController, backStackEntry)
    }
    composable("notifications") {
        notificationsScreen(navController)
    }
}
