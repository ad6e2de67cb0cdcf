package com.example.core.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.data.repository.AuthRepository
import com.example.feature.college.verify.CollegeVerificationScreen
import com.example.feature.college.verify.CollegeVerificationViewModel
import com.example.feature.profile.details.ProfileDetailsScreen
import com.example.feature.profile.details.ProfileDetailsViewModel
import com.example.feature.profile.interests.InterestsScreen
import com.example.feature.profile.interests.InterestsViewModel
import com.example.feature.profile.photo.ProfilePhotoScreen
import com.example.feature.profile.photo.ProfilePhotoViewModel
import kotlinx.coroutines.CoroutineScope

// Composable screen contents for the college verification, profile details,
// profile photo and interests routes. Each one obtains its view model and wires refresh and logout actions.

@Composable
private fun AnimatedContentScope.collegeVerificationContent(
    coroutineScope: CoroutineScope,
    authRepository: AuthRepository,
    navController: NavHostController,
    sessionErrorMessage: MutableState<String?>,
    backStackEntry: NavBackStackEntry
) {
    // viewModel() with no owner uses LocalViewModelStoreOwner, which under a NavHost is the
    // current back stack entry, so the view model lasts until this route is popped and survives
    // recomposition.
    val vm: CollegeVerificationViewModel = viewModel()
    // Completion never names a next route here. refreshServerStatusAndRoute chooses it and is the
    // only callback given sessionErrorMessage, so the step order is not fixed in this file. Going
    // back logs out instead of popping to an earlier step.
    CollegeVerificationScreen(
        viewModel = vm,
        onVerificationComplete = { refreshServerStatusAndRoute(coroutineScope, authRepository, navController, sessionErrorMessage) },
        onNavigateBack = { performLogout(coroutineScope, authRepository, navController) }
    )
}

/**
 * Wired like collegeVerificationContent: success refreshes status and routes, and back logs out.
 */
@Composable
private fun AnimatedContentScope.profileDetailsContent(
    coroutineScope: CoroutineScope,
    authRepository: AuthRepository,
    navController: NavHostController,
    sessionErrorMessage: MutableState<String?>,
    backStackEntry: NavBackStackEntry
) {
    val vm: ProfileDetailsViewModel = viewModel()
    ProfileDetailsScreen(
        viewModel = vm,
        onSuccess = { refreshServerStatusAndRoute(coroutineScope, authRepository, navController, sessionErrorMessage) },
        onNavigateBack = { performLogout(coroutineScope, authRepository, navController) }
    )
}

/**
 * Wired like collegeVerificationContent: success refreshes status and routes, and back logs out.
 */
@Composable
private fun AnimatedContentScope.profilePhotoContent(
    coroutineScope: CoroutineScope,
    authRepository: AuthRepository,
    navController: NavHostController,
    sessionErrorMessage: MutableState<String?>,
    backStackEntry: NavBackStackEntry
) {
    val vm: ProfilePhotoViewModel = viewModel()
    ProfilePhotoScreen(
        viewModel = vm,
        onSuccess = { refreshServerStatusAndRoute(coroutineScope, authRepository, navController, sessionErrorMessage) },
        onNavigateBack = { performLogout(coroutineScope, authRepository, navController) }
    )
}

/**
 * Wired like collegeVerificationContent: success refreshes status and routes, and back logs out.
 */
@Composable
private fun AnimatedContentScope.interestsContent(
    coroutineScope: CoroutineScope,
    authRepository: AuthRepository,
    navController: NavHostController,
    sessionErrorMessage: MutableState<String?>,
    backStackEntry: NavBackStackEntry
) {
    val vm: InterestsViewModel = viewModel()
    InterestsScreen(
        viewModel = vm,
        onSuccess = { refreshServerStatusAndRoute(coroutineScope, authRepository, navController, sessionErrorMessage) },
        onNavigateBack = { performLogout(coroutineScope, authRepository, navController) }
    )
}
