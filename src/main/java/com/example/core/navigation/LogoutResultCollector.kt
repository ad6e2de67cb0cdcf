package com.example.core.navigation

import androidx.navigation.NavHostController
import com.example.data.model.NetworkResult
import kotlinx.coroutines.flow.FlowCollector

internal class LogoutResultCollector(
    private val navController: NavHostController,
) : FlowCollector<NetworkResult<Unit>> {
    override suspend fun emit(result: NetworkResult<Unit>) {
        // Navigates once, on the final result; Loading is passed over. The cleared back stack keeps
        // back from leaving login.
        if (result is NetworkResult.Loading || result is NetworkResult.Idle) return
        navController.navigate(CrushDestinations.LOGIN) {
            popUpTo(0) { inclusive = true }
        }
    }
}
