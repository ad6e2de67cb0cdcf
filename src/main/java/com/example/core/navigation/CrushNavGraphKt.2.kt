package com.example.core.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.feature.auth.recovery.ForgotPasswordViewModel
import com.example.feature.auth.recovery.NewPasswordScreen
import com.example.feature.auth.recovery.PasswordResetSuccessScreen
import com.example.feature.auth.recovery.ResetOtpScreen

// Each recovery step shares the view model scoped to the "forgot_password" entry
// while it is still on the back stack, and falls back to the local owner otherwise.
@Composable
fun forgotPasswordOtpScreen(navController: NavHostController, animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    val parentEntry = remember(backStackEntry) {
        try {
            // getBackStackEntry throws when the route is not on the back stack; the catch turns
            // that into null. Keyed on backStackEntry, the lookup runs once per entry.
            navController.getBackStackEntry("forgot_password")
        } catch (_: Exception) { null }
    }
    val recoveryViewModel: ForgotPasswordViewModel = if (parentEntry != null) {
        viewModel(viewModelStoreOwner = parentEntry)
    } else {
        viewModel()
    }
    val onNewPassword = remember(navController) {
        { navController.navigate("forgot_password_new_password") }
    }
    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
    ResetOtpScreen(recoveryViewModel, onNewPassword, onBack)
}

@Composable
fun newPasswordScreen(navController: NavHostController, animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    val parentEntry = remember(backStackEntry) {
        try {
            navController.getBackStackEntry("forgot_password")
        } catch (_: Exception) { null }
    }
    val recoveryViewModel: ForgotPasswordViewModel = if (parentEntry != null) {
        viewModel(viewModelStoreOwner = parentEntry)
    } else {
        viewModel()
    }
    val onSuccess = remember(navController) {
        {
            navController.navigate("forgot_password_success") {
                // Removing the whole recovery flow means Back from the success screen cannot reach
                // the OTP or password steps, and the success screen then finds no
                // "forgot_password" entry.
                popUpTo("forgot_password") { inclusive = true }
            }
        }
    }
    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
    NewPasswordScreen(recoveryViewModel, onSuccess, onBack)
}

@Composable
fun passwordResetSuccessScreen(navController: NavHostController, animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    val parentEntry = remember(backStackEntry) {
        try {
            navController.getBackStackEntry("forgot_password")
        } catch (_: Exception) { null }
    }
    val recoveryViewModel: ForgotPasswordViewModel = if (parentEntry != null) {
        viewModel(viewModelStoreOwner = parentEntry)
    } else {
        viewModel()
    }
    // Keyed on the view model so the callback clears the instance currently in use.
    val onDone = remember(recoveryViewModel, navController) {
        {
            // Cleared before navigating, while this instance is still reachable.
            recoveryViewModel.clearSensitiveData()
            // Popping up to 0 inclusively empties the back stack, so Back from login leaves the
            // app instead of returning to recovery.
            navController.navigate("login") {
                popUpTo(0) { inclusive = true }
            }
        }
    }
    PasswordResetSuccessScreen(recoveryViewModel, onDone)
}
