/*
 * Navigation outcomes the splash screen can emit: nothing yet, a route, or an error message.
 */
package com.example.feature.splash

sealed interface SplashNavigationEvent {
    data object Idle : SplashNavigationEvent
    data class NavigateTo(val route: String) : SplashNavigationEvent
    data class SessionError(val errorMessage: String) : SplashNavigationEvent
}
