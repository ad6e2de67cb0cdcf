/*
 * Decides where the app goes after launch. checkSession waits briefly and sends users without a
 * stored token to login. Otherwise it fetches the current user, and on success it chains into a
 * profile-status request whose next step becomes the route. Every outcome lands in one StateFlow
 * that the screen observes, and resetEvent returns it to Idle.
 */
package com.example.feature.splash

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.core.navigation.CrushDestinations
import com.example.data.model.NetworkResult
import com.example.data.model.ProfileStatus
import com.example.data.model.User
import com.example.data.repository.AuthRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SplashViewModel(application: Application) : AndroidViewModel(application) {

    private val authRepository = AuthRepository.getInstance(application)

    /**
     * A StateFlow emits nothing when it is assigned a value equal to its current one. Returning to
     * Idle between events lets a repeated route or error reach observers again.
     */
    private val _navigationEvent = MutableStateFlow<SplashNavigationEvent>(SplashNavigationEvent.Idle)
    val navigationEvent: StateFlow<SplashNavigationEvent> = _navigationEvent.asStateFlow()

    fun checkSession() {
        viewModelScope.launch {
            // Waits 600 ms, so even the no-token path emits only after this pause.
            delay(600)

            if (!authRepository.hasStoredToken()) {
                _navigationEvent.value = SplashNavigationEvent.NavigateTo("login")
                return@launch
            }

            // Loading and Idle emissions leave the current event untouched; only Success or Error
            // changes it.
            authRepository.getCurrentUser().collect { meResult: NetworkResult<User> ->
                when (meResult) {
                    is NetworkResult.Loading -> Unit

                    is NetworkResult.Success -> {
                        // Launches a separate coroutine instead of suspending here, so each
                        // Success from this flow starts its own profile-status request.
                        checkOnboardingStatus()
                    }

                    is NetworkResult.Error -> {
                        // An unauthorized session drops the stored token and returns to login.
                        if (meResult.isUnauthorized() || meResult.statusCode == 401) {
                            authRepository.clearStoredToken()
                            _navigationEvent.value = SplashNavigationEvent.NavigateTo("login")
                        } else {
                            // A blank or whitespace-only message falls back to this fixed text.
                            val message = meResult.userMessage.ifBlank {
                                "Unable to verify your CRUSH session right now."
                            }
                            _navigationEvent.value = SplashNavigationEvent.SessionError(message)
                        }
                    }

                    is NetworkResult.Idle -> Unit
                }
            }
        }
    }

    private fun checkOnboardingStatus() {
        viewModelScope.launch {
            authRepository.getProfileStatus().collect { statusResult: NetworkResult<ProfileStatus> ->
                when (statusResult) {
                    is NetworkResult.Loading -> Unit

                    is NetworkResult.Success -> {
                        // The onboarding route is whatever routeForNextStep returns for the
                        // returned nextStep.
                        val destination = CrushDestinations.routeForNextStep(statusResult.data.nextStep)
                        _navigationEvent.value = SplashNavigationEvent.NavigateTo(destination)
                    }

                    is NetworkResult.Error -> {
                        // Same unauthorized handling as the session check: the token is cleared
                        // before routing to login.
                        if (statusResult.isUnauthorized() || statusResult.statusCode == 401) {
                            authRepository.clearStoredToken()
                            _navigationEvent.value = SplashNavigationEvent.NavigateTo("login")
                        } else {
                            val message = statusResult.userMessage.ifBlank {
                                "Unable to verify onboarding status."
                            }
                            _navigationEvent.value = SplashNavigationEvent.SessionError(message)
                        }
                    }

                    is NetworkResult.Idle -> Unit
                }
            }
        }
    }

    /**
     * Call after the screen handles NavigateTo or SessionError, or a re-collecting observer
     * receives the old event again.
     */
    fun resetEvent() {
        _navigationEvent.value = SplashNavigationEvent.Idle
    }
}
