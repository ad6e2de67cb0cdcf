/*
 * Routes the app after a profile status refresh. Success opens the screen for the server's next
 * step with the back stack cleared, an error leads to login or the session error screen, and
 * Loading or Idle does nothing.
 */
package com.example.core.navigation

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.example.data.model.NetworkResult
import com.example.data.model.ProfileStatus
import com.example.data.repository.AuthRepository
import kotlinx.coroutines.flow.FlowCollector

internal class RefreshStatusCollector(
    private val navController: NavHostController,
    private val authRepository: AuthRepository,
    private val sessionErrorMessage: MutableState<String>,
) : FlowCollector<NetworkResult<ProfileStatus>> {
    override suspend fun emit(result: NetworkResult<ProfileStatus>) {
        when (result) {
            is NetworkResult.Loading, is NetworkResult.Idle -> Unit
            is NetworkResult.Success -> {
                val destination = CrushDestinations.routeForNextStep(result.data.nextStep)
                navController.navigate(destination) {
                    popUpTo(0) { inclusive = true }
                }
            }
            is NetworkResult.Error -> {
                // A 401 status counts as unauthorized even when isUnauthorized returns false, and
                // the stored token is cleared before going to login.
                if (result.isUnauthorized() || result.statusCode == 401) {
                    authRepository.clearStoredToken()
                    navController.navigate(CrushDestinations.LOGIN) {
                        popUpTo(0) { inclusive = true }
                    }
                } else {
                    // The message is put into shared state before navigating, and this branch
                    // keeps the back stack, unlike the others.
                    sessionErrorMessage.value = result.userMessage
                    navController.navigate(CrushDestinations.SESSION_ERROR)
                }
            }
        }
    }
}
