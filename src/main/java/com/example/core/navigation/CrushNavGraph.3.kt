package com.example.core.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.data.repository.AuthRepository
import com.example.feature.auth.otp.RegistrationOtpScreen
import com.example.feature.auth.otp.RegistrationOtpViewModel
import com.example.feature.auth.register.RegistrationScreen
import com.example.feature.auth.register.RegistrationViewModel
import com.example.feature.college.select.CollegeSelectionScreen
import com.example.feature.college.select.CollegeSelectionViewModel
import com.example.feature.error.SessionErrorScreen
import kotlinx.coroutines.CoroutineScope

/**
 * Destination: register. The OTP callback stores the pending email and resend countdown and
 * pushes the OTP route; the "return to login" link pops back.
 */
@Composable
fun registrationDestination(
    navController: NavHostController,
    pendingRegistrationEmail: MutableState<String>,
    pendingOtpCountdown: MutableIntState,
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    // Inside a NavHost, viewModel() is scoped to this back stack entry. Form state survives
    // recomposition while register stays on the stack, and is cleared once it is popped.
    val registerViewModel: RegistrationViewModel = viewModel()
    RegistrationScreen(
        viewModel = registerViewModel,
        onNavigateToLogin = { navController.popBackStack() },
        onNavigateToOtpVerify = { email: String, resendInSec: Int ->
                pendingRegistrationEmail.value = email
                pendingOtpCountdown.intValue = resendInSec
                // Navigate to the verification screen — NOT directly into the app.
                navController.navigate("register_otp")
            }
    )
}

/**
 * Destination: register_otp. The email and the resend countdown are read from the state set by
 * the registration screen. The navigator goes to the destination the ViewModel requests and
 * clears the back stack up to and including login.
 */
@Composable
fun registrationOtpDestination(
    navController: NavHostController,
    pendingRegistrationEmail: MutableState<String>,
    pendingOtpCountdown: MutableIntState,
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    // Scoped to the register_otp entry, so popping back to register discards the OTP state.
    val otpViewModel: RegistrationOtpViewModel = viewModel()
    // These are read during composition, so the registration callback must set them before
    // navigating here. If this route is reached another way, they hold whatever was stored last.
    val pendingEmail = pendingRegistrationEmail.value
    // Passed as the initial value only. The screen's own countdown starts from this number, for
    // example 30 counts down from 30 seconds.
    val resendInSec = pendingOtpCountdown.intValue
    RegistrationOtpScreen(
        pendingEmail = pendingEmail,
        resendInSecInitial = resendInSec,
        viewModel = otpViewModel,
        navigator = { destination: String ->
                navController.navigate(destination) {
                    // Inclusive popUpTo removes login and every auth screen above it, so Back from
                    // the destination can't return to login, register or the OTP screen.
                    popUpTo("login") { inclusive = true }
                }
            },
        onBackToRegister = { navController.popBackStack() }
    )
}

/**
 * Destination: session error. Retry re-routes through splash; logout signs the user out.
 */
@Composable
fun sessionErrorDestination(
    navController: NavHostController,
    coroutineScope: CoroutineScope,
    authRepository: AuthRepository,
    sessionErrorMessage: MutableState<String>,
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    // Reading the state here recomposes the screen whenever a new error message is stored.
    val message = sessionErrorMessage.value
    SessionErrorScreen(
        message = message,
        onRetryConnection = {
                // Re-route through splash with a fresh back stack.
                navController.navigate("splash") { popUpTo(0) { inclusive = true } }
            },
        onLogout = {
                performLogout(coroutineScope, authRepository, navController)
            }
    )
}

/**
 * Destination: college selection. A successful selection refreshes the server status and
 * routes accordingly; "login instead" logs the user out.
 */
@Composable
fun collegeSelectionDestination(
    navController: NavHostController,
    coroutineScope: CoroutineScope,
    authRepository: AuthRepository,
    sessionErrorMessage: MutableState<String>,
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    // Scoped to this back stack entry, like the other destinations.
    val collegeSelectionViewModel: CollegeSelectionViewModel = viewModel<CollegeSelectionViewModel>()
    CollegeSelectionScreen(
        viewModel = collegeSelectionViewModel,
        onCollegeSelected = {
                // College selection succeeded — re-run the status check so the user lands on
                // the correct next screen.
                refreshServerStatusAndRoute(coroutineScope, authRepository, navController, sessionErrorMessage)
            },
        onLoginInstead = {
                performLogout(coroutineScope, authRepository, navController)
            }
    )
}
