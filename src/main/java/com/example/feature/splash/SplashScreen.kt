/*
 * Shows the logo and a loading indicator while SplashViewModel checks the stored session, then
 * turns the single event it publishes into a callback. One effect starts the check. A second
 * effect is keyed on the collected navigationEvent, so it runs each time that value changes. After
 * a NavigateTo or SessionError is passed on, resetEvent sets the value back to Idle, which runs
 * the effect once more but does nothing.
 */
package com.example.feature.splash

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.ui.components.CrushLoading
import com.example.ui.components.CrushLogo
import com.example.ui.theme.CrushGradients

/**
 * First screen of the app: checks the stored session once and hands the resulting route or
 * session error to the caller.
 */
@Composable
fun SplashScreen(
    viewModel: SplashViewModel = viewModel(),
    onNavigate: (String) -> Unit,
    onSessionError: (String) -> Unit
) {
    val navigationEvent by viewModel.navigationEvent.collectAsState()

    // Keyed on Unit, so recomposition does not start a second check. Leaving and re-entering
    // composition does start one.
    LaunchedEffect(Unit) {
        viewModel.checkSession()
    }

    // Each event is handed on once, then reset to Idle so it is not acted on again.
    LaunchedEffect(navigationEvent) {
        when (val event = navigationEvent) {
            is SplashNavigationEvent.NavigateTo -> {
                onNavigate(event.route)
                // If the value stayed NavigateTo, re-entering composition with the same view model
                // would run this effect again and fire the same navigation a second time.
                viewModel.resetEvent()
            }
            is SplashNavigationEvent.SessionError -> {
                onSessionError(event.errorMessage)
                viewModel.resetEvent()
            }
            SplashNavigationEvent.Idle -> Unit
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(CrushGradients.subtleBlush)
            .testTag("splash_screen"),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            CrushLogo()
            Spacer(Modifier.height(32.dp))
            CrushLoading()
        }
    }
}
