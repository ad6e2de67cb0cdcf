package com.example.core.navigation

import androidx.navigation.NavHostController
import com.example.data.model.NetworkResult
import kotlinx.coroutines.flow.FlowCollector

internal class LogoutResultCollector(
    private val navController: NavHostController,
) : FlowCollector<NetworkResult<Unit>> {
    override suspend fun emit(result: NetworkResult<Unit>) {
        // Navigates on every emission, including Loading and Error. The cleared back stack keeps
        // back from leaving login.
        navController.navigate(CrushDestinations.LOGIN) {
            popUpTo(0) { inclusive = true }
        }
    }
}
