package com.example.core.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.example.feature.auth.LoginScreen
import com.example.feature.auth.LoginViewModel
import com.example.feature.auth.recovery.ForgotPasswordScreen
import com.example.feature.auth.recovery.ForgotPasswordViewModel
import com.example.feature.splash.SplashScreen
import com.example.feature.splash.SplashViewModel

// Composable route builders for the splash, login and forgot-password screens, together with
// their navigation callbacks.

// Splash screen: routes to the resolved start destination, honouring a pending deep-link
// destination once the user reaches home.
internal fun NavGraphBuilder.splashRoute(
    navController: NavHostController,
    pendingDestination: String?,
    onDestinationHandled: () -> Unit,
    sessionErrorMessage: MutableState<String>
) {
    composable("splash") {
        val splashViewModel: SplashViewModel = viewModel()
        // Keyed on pendingDestination so the callback never acts on a stale pending route.
        val onNavigate = remember(pendingDestination, navController, onDestinationHandled) {
            { destination: String ->
                if (destination == "home" && !pendingDestination.isNullOrBlank()) {
                    // Home is pushed first so the pending route sits above it, and back from that
                    // route returns to home instead of leaving the app; splash is removed in the
                    // same step.
                    navController.navigate("home") {
                        popUpTo("splash") { inclusive = true }
                    }
                    try {
                        navController.navigate(pendingDestination)
                        // This runs only when navigate returns without throwing, so a failed route
                        // leaves the pending destination uncleared.
                        onDestinationHandled()
                    } catch (e: Exception) {
                        // An unusable pending route leaves the user on home.
                    }
                } else {
                    navController.navigate(destination) {
                        popUpTo("splash") { inclusive = true }
                    }
                }
            }
        }
        val onSessionError = remember(navController) {
            { errorMsg: String ->
                sessionErrorMessage.value = errorMsg
                navController.navigate("session_error") {
                    popUpTo("splash") { inclusive = true }
                }
            }
        }
        SplashScreen(splashViewModel, onNavigate, onSessionError)
    }
}

// Login screen: forgot-password keeps login on the back stack, every other destination replaces it.
internal fun NavGraphBuilder.loginRoute(navController: NavHostController) {
    composable("login") {
        val loginViewModel: LoginViewModel = viewModel()
        val onNavigate = remember(navController) {
            { destination: String ->
                if (destination == "forgot_password") {
                    // No popUpTo here, so back from forgot-password returns to login.
                    navController.navigate("forgot_password")
                } else {
                    navController.navigate(destination) {
                        // Removing login means back from the next screen never returns to it.
                        popUpTo("login") { inclusive = true }
                    }
                }
            }
        }
        val onRegister = remember(navController) {
            { navController.navigate("register") }
        }
        val onForgotPassword = remember(navController) {
            { navController.navigate("forgot_password") }
        }
        LoginScreen(loginViewModel, onNavigate, onRegister, onForgotPassword)
    }
}

// Forgot-password screen: continues to verification, or clears entered data when leaving.
internal fun NavGraphBuilder.forgotPasswordRoute(navController: NavHostController) {
    composable("forgot_password") {
        val recoveryViewModel: ForgotPasswordViewModel = viewModel()
        val onCodeSent = remember(navController) {
            { navController.navigate("forgot_password_verify") }
        }
        val onBack = remember(recoveryViewModel, navController) {
            {
                // Entered data is cleared before the entry is popped.
                recoveryViewModel.clearSensitiveData()
                navController.popBackStack()
                // popBackStack returns a Boolean; the trailing Unit makes this lambda a () ->
                // Unit.
                Unit
            }
        }
        ForgotPasswordScreen(recoveryViewModel, onCodeSent, onBack)
    }
}
