package com.example.core.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.example.data.repository.AuthRepository
import kotlinx.coroutines.launch

@Composable
fun CrushNavGraph(
    navController: NavHostController = rememberNavController(),
    startDestination: String = "splash",
    pendingDestination: String? = null,
    onDestinationHandled: () -> Unit = {}
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val authRepository = remember { AuthRepository.getInstance(context) }
    // The state object itself goes to crushDestinations so screens share it; the delegate below
    // writes into it.
    val sessionErrorMessageState = remember { mutableStateOf("Unable to verify your CRUSH session right now.") }
    var sessionErrorMessage by sessionErrorMessageState
    val pendingRegistrationEmail = remember { mutableStateOf("") }
    val pendingOtpCountdown = remember { mutableIntStateOf(60) }

    // Keyed on pendingDestination, so this reruns only when it changes, not when the current route
    // later leaves splash or login.
    LaunchedEffect(pendingDestination) {
        if (!pendingDestination.isNullOrBlank()) {
            val currentRoute = navController.currentBackStackEntry?.destination?.route
            // Only jump once the app has left the splash and login screens.
            if (currentRoute != null && currentRoute != "splash" && currentRoute != "login") {
                try {
                    navController.navigate(pendingDestination)
                    // Runs only after navigate succeeds; if navigate throws, the destination stays
                    // pending for the caller.
                    onDestinationHandled()
                } catch (e: Exception) {
                    // A destination the graph does not know is ignored.
                }
            }
        }
    }

    fun refreshServerStatusAndRoute() {
        coroutineScope.launch {
            // Every emission routes again, so a flow that emits more than once navigates more than
            // once.
            authRepository.getProfileStatus().collect { result ->
                result.fold(
                    onSuccess = { status ->
                        navController.navigate(routeForServerStatus(status.currentStatus)) {
                            // popUpTo(0) inclusive clears the whole back stack, so Back cannot
                            // return to splash or login after routing by server status.
                            popUpTo(0) { inclusive = true }
                        }
                    },
                    onFailure = { error ->
                        sessionErrorMessage = if (error is NetworkException) {
                            error.message
                        } else {
                            // Fallback for errors that carry no message.
                            error.message ?: "Unable to verify your CRUSH session."
                        }
                        navController.navigate("entry") {
                            popUpTo(0) { inclusive = true }
                        }
                    },
                )
            }
        }
    }

    fun performLogout() {
        coroutineScope.launch {
            // Routes to entry on every emission, whatever value the logout flow emits.
            authRepository.logout().collect {
                navController.navigate("entry") {
                    popUpTo(0) { inclusive = true }
                }
            }
        }
    }

    NavHost(navController = navController, startDestination = startDestination) {
        crushDestinations(
            pendingDestination = pendingDestination,
            navController = navController,
            onDestinationHandled = onDestinationHandled,
            sessionErrorMessage = sessionErrorMessageState,
            pendingRegistrationEmail = pendingRegistrationEmail,
            pendingOtpCountdown = pendingOtpCountdown,
            coroutineScope = coroutineScope,
            authRepository = authRepository,
            refreshServerStatusAndRoute = ::refreshServerStatusAndRoute,
            performLogout = ::performLogout,
        )
    }
}
