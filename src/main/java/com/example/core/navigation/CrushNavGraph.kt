/*
 * Builds the app's Compose navigation graph. CrushNavGraph creates the NavHost and a few
 * remembered state holders, and addCrushDestinations registers each route with a composable that
 * gets its view model and turns screen callbacks into NavHostController calls. State moves between
 * routes through MutableState objects passed down the graph: splash writes the session-error
 * message that session_error reads, and register writes the email and resend countdown that
 * register_otp reads. Logout and status refresh run in the graph's remembered coroutine scope and
 * hand the resulting flows to collector objects. Photo and story screens fill
 * PhotoViewerSessionState or StorySessionState before they navigate, so the viewer routes read
 * that state rather than route arguments.
 */
package com.example.core.navigation

import android.util.Log
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.data.model.FollowListMode
import com.example.data.repository.AuthRepository
import com.example.feature.auth.LoginScreen
import com.example.feature.auth.LoginViewModel
import com.example.feature.auth.otp.RegistrationOtpScreen
import com.example.feature.auth.otp.RegistrationOtpViewModel
import com.example.feature.auth.recovery.ForgotPasswordScreen
import com.example.feature.auth.recovery.ForgotPasswordViewModel
import com.example.feature.auth.recovery.NewPasswordScreen
import com.example.feature.auth.recovery.PasswordResetSuccessScreen
import com.example.feature.auth.recovery.ResetOtpScreen
import com.example.feature.auth.register.RegistrationScreen
import com.example.feature.auth.register.RegistrationViewModel
import com.example.feature.college.select.CollegeSelectionScreen
import com.example.feature.college.select.CollegeSelectionViewModel
import com.example.feature.college.verify.CollegeVerificationScreen
import com.example.feature.college.verify.CollegeVerificationViewModel
import com.example.feature.create.CreatePostScreen
import com.example.feature.error.SessionErrorScreen
import com.example.feature.main.MainShellScreen
import com.example.feature.match.MatchScreen
import com.example.feature.match.MatchViewModel
import com.example.feature.messages.inbox.MessagesScreen
import com.example.feature.messages.thread.DirectMessageScreen
import com.example.feature.notifications.NotificationsScreen
import com.example.feature.profile.details.ProfileDetailsScreen
import com.example.feature.profile.details.ProfileDetailsViewModel
import com.example.feature.profile.edit.EditProfileScreen
import com.example.feature.profile.follow.FollowersFollowingScreen
import com.example.feature.profile.interests.InterestsScreen
import com.example.feature.profile.interests.InterestsViewModel
import com.example.feature.profile.photo.ProfilePhotoScreen
import com.example.feature.profile.photo.ProfilePhotoViewModel
import com.example.feature.profile.publicprofile.PublicProfileScreen
import com.example.feature.profile.publicprofile.PublicProfileViewModel
import com.example.feature.profile.viewer.FullscreenPhotoViewerScreen
import com.example.feature.profile.viewer.PhotoViewerSessionState
import com.example.feature.settings.BlockedAccountsScreen
import com.example.feature.settings.ChangePasswordScreen
import com.example.feature.settings.DeleteAccountScreen
import com.example.feature.settings.SafetyCenterScreen
import com.example.feature.settings.SavedPostsScreen
import com.example.feature.settings.SettingsScreen
import com.example.feature.splash.SplashScreen
import com.example.feature.splash.SplashViewModel
import com.example.feature.story.CreateStoryScreen
import com.example.feature.story.StorySessionState
import com.example.feature.story.StoryViewerScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Hosts the whole graph and owns the state that outlives single destinations. A pending deep link
 * is followed in one of two ways: by the LaunchedEffect below once the current route is past
 * splash and login, or by the splash callback when splash routes to home. Either way
 * onDeepLinkConsumed is called only after navigate returns without throwing.
 */
@Composable
fun CrushNavGraph(
    navController: NavHostController = rememberNavController(),
    startDestination: String = "splash",
    pendingDeepLinkDestination: String? = null,
    onDeepLinkConsumed: () -> Unit = {}
) {
    // The context is used only to obtain the AuthRepository instance.
    val context = LocalContext.current
    // Coroutines launched by performLogout and refreshServerStatusAndRoute run in this scope. They
    // keep running after the screen that started them leaves the back stack, and are cancelled
    // only when CrushNavGraph itself leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // remember makes getInstance run once for this composition rather than on every recomposition.
    val authRepository = remember { AuthRepository.getInstance(context) }
    // The state object itself goes to addCrushDestinations so screens share it.
    val sessionErrorMessageState = remember { mutableStateOf("Unable to verify your CRUSH session right now.") }
    // Stays empty until the registration screen's OTP callback stores the address that
    // register_otp then shows.
    val pendingRegistrationEmail = remember { mutableStateOf("") }
    // The starting countdown value, which is overwritten with resendInSec from registration before
    // register_otp is pushed.
    val pendingOtpCountdown = remember { mutableIntStateOf(60) }

    // Keyed on pendingDeepLinkDestination, so this reruns only when it changes, not when the current
    // route later leaves splash or login.
    LaunchedEffect(pendingDeepLinkDestination) {
        // A null or blank value means there is no link to follow. isNullOrBlank also smart-casts
        // the parameter to a non-null String for navigate.
        if (!pendingDeepLinkDestination.isNullOrBlank()) {
            // The entry can be null when nothing is on the back stack yet. A null route fails the
            // check below, so nothing happens in that case.
            val currentRoute = navController.currentBackStackEntry?.destination?.route
            // Only jump once the app has left the splash and login screens.
            if (currentRoute != null && currentRoute != "splash" && currentRoute != "login") {
                // navigate throws for a route the graph does not contain. The catch swallows that,
                // and onDeepLinkConsumed is then never reached, so the caller still holds the
                // pending value.
                try {
                    // Example: with "home" current and a pending "notifications", notifications is
                    // pushed above home and the link is then reported as consumed. With "splash"
                    // current, nothing happens here and splashScreen's onNavigate handles the link
                    // instead.
                    navController.navigate(pendingDeepLinkDestination)
                    onDeepLinkConsumed()
                } catch (e: Exception) {
                    // A destination the graph does not know is ignored.
                }
            }
        }
    }

    // startDestination must be one of the route strings registered in addCrushDestinations.
    NavHost(navController = navController, startDestination = startDestination) {
        // The MutableState holders themselves are passed, not their values, so a write in one
        // destination is seen by another destination's composable.
        addCrushDestinations(
            pendingDestination = pendingDeepLinkDestination,
            navController = navController,
            onDestinationHandled = onDeepLinkConsumed,
            sessionErrorMessage = sessionErrorMessageState,
            pendingRegistrationEmail = pendingRegistrationEmail,
            pendingOtpCountdown = pendingOtpCountdown,
            coroutineScope = coroutineScope,
            authRepository = authRepository,
        )
    }
}

/** Signs the user out and returns to login (LogoutResultCollector). */
fun performLogout(coroutineScope: CoroutineScope, authRepository: AuthRepository, navController: NavHostController) {
    // logout returns a flow, which is collected in the graph's scope. A LogoutResultCollector
    // built around the navController receives each emitted value.
    coroutineScope.launch { authRepository.logout().collect(LogoutResultCollector(navController)) }
}

/** Reads profile/status.php again and routes to the account's next step (RefreshStatusCollector). */
fun refreshServerStatusAndRoute(
    coroutineScope: CoroutineScope,
    authRepository: AuthRepository,
    navController: NavHostController,
    sessionErrorMessage: MutableState<String>,
) {
    // Each collected status goes to a RefreshStatusCollector that holds the navController, the
    // repository and the shared message state. Onboarding steps therefore do not choose their next
    // route themselves.
    coroutineScope.launch {
        authRepository.getProfileStatus().collect(RefreshStatusCollector(navController, authRepository, sessionErrorMessage))
    }
}

// Registers the login, registration, onboarding, settings and content routes on the NavHost.
fun NavGraphBuilder.addCrushDestinations(
    pendingDestination: String?,
    navController: NavHostController,
    onDestinationHandled: () -> Unit,
    sessionErrorMessage: MutableState<String>,
    pendingRegistrationEmail: MutableState<String>,
    pendingOtpCountdown: MutableIntState,
    coroutineScope: CoroutineScope,
    authRepository: AuthRepository,
) {
    // Splash is the only destination that receives the pending deep link, its handled callback and
    // the message state together.
    composable("splash") {
        splashScreen(pendingDestination, navController, onDestinationHandled, sessionErrorMessage)
    }
    composable("login") {
        loginScreen(navController)
    }
    composable("forgot_password") {
        forgotPasswordScreen(navController)
    }
    // this is the composable lambda's AnimatedContentScope receiver and it is the
    // NavBackStackEntry. The recovery steps use the entry to key their lookup of the shared view
    // model.
    composable("forgot_password_verify") {
        forgotPasswordVerifyScreen(navController, this, it)
    }
    composable("forgot_password_new_password") {
        forgotPasswordNewPasswordScreen(navController, this, it)
    }
    composable("forgot_password_success") {
        forgotPasswordSuccessScreen(navController, this, it)
    }
    // register and register_otp receive the same two state holders, which lets the email and
    // countdown cross from one route to the other.
    composable("register") {
        registerScreen(
            navController = navController,
            pendingRegistrationEmail = pendingRegistrationEmail,
            pendingOtpCountdown = pendingOtpCountdown,
            animatedContentScope = this,
            backStackEntry = it,
        )
    }
    composable("register_otp") {
        registerOtpScreen(
            navController = navController,
            pendingRegistrationEmail = pendingRegistrationEmail,
            pendingOtpCountdown = pendingOtpCountdown,
            animatedContentScope = this,
            backStackEntry = it,
        )
    }
    // This route displays whatever was last written into sessionErrorMessage.
    composable("session_error") {
        sessionErrorScreen(navController, coroutineScope, authRepository, sessionErrorMessage, this, it)
    }

    // The onboarding routes pass the message state on, because their success path goes through
    // refreshServerStatusAndRoute.
    composable("onboarding_select_college") {
        onboardingSelectCollegeScreen(navController, coroutineScope, authRepository, sessionErrorMessage, this, it)
    }
    // onboardingVerifyCollegeScreen and the three routes after it are AnimatedContentScope
    // extensions. The lambda's receiver supplies that scope implicitly, so it is not passed as an
    // argument.
    composable("onboarding_verify_college") {
        onboardingVerifyCollegeScreen(coroutineScope, authRepository, navController, sessionErrorMessage = sessionErrorMessage, backStackEntry = it)
    }
    composable("onboarding_profile_details") {
        onboardingProfileDetailsScreen(coroutineScope, authRepository, navController, sessionErrorMessage = sessionErrorMessage, backStackEntry = it)
    }
    composable("onboarding_profile_photo") {
        onboardingProfilePhotoScreen(coroutineScope, authRepository, navController, sessionErrorMessage = sessionErrorMessage, backStackEntry = it)
    }
    composable("onboarding_interests") {
        onboardingInterestsScreen(coroutineScope, authRepository, navController, sessionErrorMessage = sessionErrorMessage, backStackEntry = it)
    }
    composable("home") {
        homeScreen(navController, coroutineScope, authRepository)
    }

    composable("settings") {
        settingsScreen(navController, coroutineScope, authRepository)
    }
    composable("blocked_accounts") {
        blockedAccountsScreen(navController)
    }
    composable("safety_center") {
        safetyCenterScreen(navController)
    }
    composable("change_password") {
        changePasswordScreen(navController)
    }
    composable("delete_account") {
        deleteAccountScreen(navController, coroutineScope, authRepository)
    }
    composable("saved_posts") {
        savedPostsScreen(navController)
    }
    composable("edit_profile") {
        editProfileScreen(navController)
    }
    // userId is typed Long, so a route whose segment is not a number does not match this pattern.
    composable(
        route = "profile/{userId}",
        arguments = listOf(navArgument("userId", ::profileUserIdArgument)),
    ) { backStackEntry ->
        profileScreen(navController, backStackEntry)
    }
    // mode and userId are required path segments, and name and username are optional query
    // parameters. Example: "follow_list/followers/42" matches with name and username taking their
    // defaults.
    composable(
        route = "follow_list/{mode}/{userId}?name={name}&username={username}",
        arguments = listOf(
            navArgument("mode", ::followModeArgument),
            navArgument("userId", ::followUserIdArgument),
            navArgument("name", ::followNameArgument),
            navArgument("username", ::followUsernameArgument),
        ),
    ) { backStackEntry ->
        followListScreen(navController, this, backStackEntry)
    }
    // The route carries no arguments; the viewer reads what PhotoViewerSessionState.open or
    // openSingle stored.
    composable("photo_viewer") {
        photoViewerScreen(navController, this, it)
    }
    // matchId is typed Long in the same way as profile/{userId}.
    composable(
        route = "match/{matchId}",
        arguments = listOf(navArgument("matchId", ::matchIdArgument)),
    ) { backStackEntry ->
        matchScreen(navController, this, backStackEntry)
    }
    // Like photo_viewer, this route takes no arguments and depends on StorySessionState having
    // been filled first.
    composable("story_viewer") {
        storyViewerScreen(navController, this, it)
    }
    composable("create_post") {
        createPostScreen(navController, this, it)
    }
    composable("create_story") {
        createStoryScreen(navController)
    }
    composable("messages") {
        messagesScreen(navController)
    }
    // The extra "user/{userId}" segments keep this pattern distinct from the plain "messages"
    // inbox route.
    composable(
        route = "messages/user/{userId}?name={name}&username={username}",
        arguments = listOf(
            navArgument("userId", ::messagesUserIdArgument),
            navArgument("name", ::messagesNameArgument),
            navArgument("username", ::messagesUsernameArgument),
        ),
    ) { backStackEntry ->
        messagesUserScreen(navController, backStackEntry)
    }
    composable("notifications") {
        notificationsScreen(navController)
    }
}

// ── Builders for typed navigation arguments ────────────────────────

private val stringArgument = { navArg: androidx.navigation.NavArgumentBuilder ->
    navArg.type = NavType.StringType
}

/**
 * Arguments built with this type are read back with Bundle.getLong by the screens.
 */
private val longArgument = { navArg: androidx.navigation.NavArgumentBuilder ->
    navArg.type = NavType.LongType
}

/**
 * Giving a default value makes the argument optional, so a route string that leaves out the query
 * parameter still matches.
 */
private val stringArgumentWithEmptyDefault = { navArg: androidx.navigation.NavArgumentBuilder ->
    navArg.type = NavType.StringType
    navArg.defaultValue = ""
}

// The argument builders the route table names, each one of the builders above.
private fun profileUserIdArgument(builder: NavArgumentBuilder) = longArgument(builder)
/**
 * The mode argument gets no default value, so every follow_list route has to include it in the
 * path.
 */
private fun followModeArgument(builder: NavArgumentBuilder) = stringArgument(builder)
private fun followUserIdArgument(builder: NavArgumentBuilder) = longArgument(builder)
private fun followNameArgument(builder: NavArgumentBuilder) = stringArgumentWithEmptyDefault(builder)
private fun followUsernameArgument(builder: NavArgumentBuilder) = stringArgumentWithEmptyDefault(builder)
private fun matchIdArgument(builder: NavArgumentBuilder) = longArgument(builder)
private fun messagesUserIdArgument(builder: NavArgumentBuilder) = longArgument(builder)
private fun messagesNameArgument(builder: NavArgumentBuilder) = stringArgumentWithEmptyDefault(builder)
private fun messagesUsernameArgument(builder: NavArgumentBuilder) = stringArgumentWithEmptyDefault(builder)

// Composable route builders for the splash, login and forgot-password screens, together with
// their navigation callbacks.

// Splash screen: routes to the resolved start destination, honouring a pending deep-link
// destination once the user reaches home.
@Composable
internal fun splashScreen(
    pendingDestination: String?,
    navController: NavHostController,
    onDestinationHandled: () -> Unit,
    sessionErrorMessage: MutableState<String>
) {
    // Inside a NavHost destination, viewModel() is scoped to this back stack entry, so the
    // instance is cleared when splash is popped.
    val splashViewModel: SplashViewModel = viewModel()
    // Keyed on the pending destination, so a new value rebuilds the lambda and the lambda never
    // acts on a stale link.
    val onNavigate = remember(pendingDestination, navController, onDestinationHandled) {
        { destination: String ->
            if (destination == "home" && !pendingDestination.isNullOrBlank()) {
                // Home is pushed first with splash removed, and only then is the deep link pushed
                // on top. Back from the linked screen therefore lands on home. Example: a pending
                // "messages" leaves the stack as home, messages.
                navController.navigate("home") {
                    popUpTo("splash") { inclusive = true }
                }
                // If the pending route is not in the graph, navigate throws and the user stays on
                // home. onDestinationHandled is then skipped, so the link stays pending.
                try {
                    navController.navigate(pendingDestination)
                    onDestinationHandled()
                } catch (e: Exception) {
                    // An unusable pending route leaves the user on home.
                }
            } else {
                // Every other destination, or home with no pending link, replaces splash, so Back
                // cannot return to the splash screen.
                navController.navigate(destination) {
                    popUpTo("splash") { inclusive = true }
                }
            }
        }
    }
    // The message is written before navigating, so session_error reads the new text when it first
    // composes. The state holder comes from CrushNavGraph's remember, so the captured reference
    // stays valid across recompositions.
    val onSessionError = remember(navController) {
        { errorMsg: String ->
            sessionErrorMessage.value = errorMsg
            // Splash is popped here too, so Back from the error screen does not rerun the splash
            // flow.
            navController.navigate("session_error") {
                popUpTo("splash") { inclusive = true }
            }
        }
    }
    SplashScreen(splashViewModel, onNavigate, onSessionError)
}

// Login screen: forgot-password keeps login on the back stack, every other destination replaces it.
@Composable
internal fun loginScreen(navController: NavHostController) {
    // This view model is scoped to the login entry and is cleared once login is popped.
    val loginViewModel: LoginViewModel = viewModel()
    // A forgot_password request keeps login underneath so that Back returns to it. Any other
    // destination, such as home after sign-in, pops login and everything above it, so Back cannot
    // reach the login form.
    val onNavigate = remember(navController) {
        { destination: String ->
            if (destination == "forgot_password") {
                navController.navigate("forgot_password")
            } else {
                navController.navigate(destination) {
                    popUpTo("login") { inclusive = true }
                }
            }
        }
    }
    // Pushes register over login; the registration screen's "return to login" path pops back to
    // this entry.
    val onRegister = remember(navController) {
        { navController.navigate("register") }
    }
    // Has the same effect as onNavigate("forgot_password"); login stays on the back stack.
    val onForgotPassword = remember(navController) {
        { navController.navigate("forgot_password") }
    }
    LoginScreen(loginViewModel, onNavigate, onRegister, onForgotPassword)
}

// Forgot-password screen: continues to verification, or clears entered data when leaving.
@Composable
internal fun forgotPasswordScreen(navController: NavHostController) {
    // This instance lives in the "forgot_password" entry's store. Later recovery steps look that
    // entry up so they share the instance and its entered data.
    val recoveryViewModel: ForgotPasswordViewModel = viewModel()
    val onCodeSent = remember(navController) {
        { navController.navigate("forgot_password_verify") }
    }
    // clearSensitiveData runs before the pop, so the entered data is wiped as the user leaves the
    // recovery flow.
    val onBack = remember(recoveryViewModel, navController) {
        {
            recoveryViewModel.clearSensitiveData()
            navController.popBackStack()
            // The explicit Unit makes the lambda a () -> Unit, because popBackStack returns a
            // Boolean.
            Unit
        }
    }
    ForgotPasswordScreen(recoveryViewModel, onCodeSent, onBack)
}

// Each recovery step shares the view model scoped to the "forgot_password" entry
// while it is still on the back stack, and falls back to the local owner otherwise.
@Composable
fun forgotPasswordVerifyScreen(navController: NavHostController, animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    // getBackStackEntry throws when the route is not on the back stack, and the try turns that
    // into null. Keying remember on this entry means the lookup runs once per entry, not on every
    // recomposition.
    val parentEntry = remember(backStackEntry) {
        try {
            navController.getBackStackEntry("forgot_password")
        } catch (_: Exception) { null }
    }
    // When the parent entry exists, this returns the same instance forgotPasswordScreen created.
    // Otherwise a fresh view model is scoped to this entry, and it holds none of the earlier
    // steps' data.
    val recoveryViewModel: ForgotPasswordViewModel = if (parentEntry != null) {
        viewModel(viewModelStoreOwner = parentEntry)
    } else {
        viewModel()
    }
    // Pushes the new-password step above the OTP step, leaving the "forgot_password" entry on the
    // stack for the shared view model.
    val onNewPassword = remember(navController) {
        { navController.navigate("forgot_password_new_password") }
    }
    // The declared type makes the lambda return Unit, which discards popBackStack's Boolean.
    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
    ResetOtpScreen(recoveryViewModel, onNewPassword, onBack)
}

@Composable
fun forgotPasswordNewPasswordScreen(navController: NavHostController, animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    // Same lookup as in the verify step; a missing "forgot_password" entry yields null.
    val parentEntry = remember(backStackEntry) {
        try {
            navController.getBackStackEntry("forgot_password")
        } catch (_: Exception) { null }
    }
    // The shared instance carries the code verified on the previous step into this one.
    val recoveryViewModel: ForgotPasswordViewModel = if (parentEntry != null) {
        viewModel(viewModelStoreOwner = parentEntry)
    } else {
        viewModel()
    }
    val onSuccess = remember(navController) {
        {
            // Example: a stack of login, forgot_password, forgot_password_verify,
            // forgot_password_new_password becomes login, forgot_password,
            // forgot_password_success.
            navController.navigate("forgot_password_success") {
                // Removing the OTP and password steps means Back from the success screen cannot
                // reach them, while the kept "forgot_password" entry lets the success screen share
                // the view model that holds the result.
                popUpTo("forgot_password")
            }
        }
    }
    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
    NewPasswordScreen(recoveryViewModel, onSuccess, onBack)
}

@Composable
fun forgotPasswordSuccessScreen(navController: NavHostController, animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    // The "forgot_password" entry is still present here, because the navigation into this route
    // popped only the steps above it.
    val parentEntry = remember(backStackEntry) {
        try {
            navController.getBackStackEntry("forgot_password")
        } catch (_: Exception) { null }
    }
    // The success screen reads the reset result from the shared view model.
    val recoveryViewModel: ForgotPasswordViewModel = if (parentEntry != null) {
        viewModel(viewModelStoreOwner = parentEntry)
    } else {
        viewModel()
    }
    // clearSensitiveData runs before the navigation to login, so the entered recovery data is
    // cleared as the flow ends.
    val onDone = remember(recoveryViewModel, navController) {
        {
            recoveryViewModel.clearSensitiveData()
            navController.navigate("login") {
                popUpTo(0) { inclusive = true }
            }
        }
    }
    PasswordResetSuccessScreen(recoveryViewModel, onDone)
}

/**
 * Destination: register. The OTP callback stores the pending email and resend countdown and
 * pushes the OTP route; the "return to login" link pops back.
 */
@Composable
fun registerScreen(
    navController: NavHostController,
    pendingRegistrationEmail: MutableState<String>,
    pendingOtpCountdown: MutableIntState,
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    // This view model is scoped to the register entry. The "return to login" callback pops this
    // entry rather than pushing a new login.
    val registerViewModel: RegistrationViewModel = viewModel()
    // The OTP callback writes both state holders before navigating, so register_otp reads the new
    // email and countdown when it first composes. register stays on the back stack beneath it.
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
fun registerOtpScreen(
    navController: NavHostController,
    pendingRegistrationEmail: MutableState<String>,
    pendingOtpCountdown: MutableIntState,
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    // The OTP view model is scoped to the register_otp entry and is separate from the registration
    // view model.
    val otpViewModel: RegistrationOtpViewModel = viewModel()
    // These values are read from snapshot state during composition, so a later write to either
    // holder recomposes this route with the new value.
    val pendingEmail = pendingRegistrationEmail.value
    val resendInSec = pendingOtpCountdown.intValue
    RegistrationOtpScreen(
        pendingEmail = pendingEmail,
        resendInSecInitial = resendInSec,
        viewModel = otpViewModel,
        navigator = { destination: String ->
                navController.navigate(destination) {
                    // Example: a stack of login, register, register_otp loses all three entries,
                    // so Back from the destination the ViewModel requested cannot return to the
                    // sign-up screens.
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
fun sessionErrorScreen(
    navController: NavHostController,
    coroutineScope: CoroutineScope,
    authRepository: AuthRepository,
    sessionErrorMessage: MutableState<String>,
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    // If nothing has written the message, the initial text set in CrushNavGraph is shown.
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
fun onboardingSelectCollegeScreen(
    navController: NavHostController,
    coroutineScope: CoroutineScope,
    authRepository: AuthRepository,
    sessionErrorMessage: MutableState<String>,
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    val collegeSelectionViewModel: CollegeSelectionViewModel = viewModel<CollegeSelectionViewModel>()
    // The screen does not pick the next onboarding step. The refreshed server status decides it,
    // and "login instead" signs out.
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

// Composable screen contents for the college verification, profile details,
// profile photo and interests routes. Each one obtains its view model and wires refresh and logout actions.

@Composable
private fun AnimatedContentScope.onboardingVerifyCollegeScreen(
    coroutineScope: CoroutineScope,
    authRepository: AuthRepository,
    navController: NavHostController,
    sessionErrorMessage: MutableState<String>,
    backStackEntry: NavBackStackEntry
) {
    // Each onboarding step gets its own view model scoped to its back stack entry.
    val vm: CollegeVerificationViewModel = viewModel()
    // On this step Back signs the user out rather than popping, so the user leaves onboarding
    // through performLogout.
    CollegeVerificationScreen(
        viewModel = vm,
        onVerificationComplete = { refreshServerStatusAndRoute(coroutineScope, authRepository, navController, sessionErrorMessage) },
        onNavigateBack = { performLogout(coroutineScope, authRepository, navController) }
    )
}

/**
 * Wired like onboardingVerifyCollegeScreen: success refreshes status and routes, and back logs out.
 */
@Composable
private fun AnimatedContentScope.onboardingProfileDetailsScreen(
    coroutineScope: CoroutineScope,
    authRepository: AuthRepository,
    navController: NavHostController,
    sessionErrorMessage: MutableState<String>,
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
 * Wired like onboardingVerifyCollegeScreen: success refreshes status and routes, and back logs out.
 */
@Composable
private fun AnimatedContentScope.onboardingProfilePhotoScreen(
    coroutineScope: CoroutineScope,
    authRepository: AuthRepository,
    navController: NavHostController,
    sessionErrorMessage: MutableState<String>,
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
 * Wired like onboardingVerifyCollegeScreen: success refreshes status and routes, and back logs out.
 */
@Composable
private fun AnimatedContentScope.onboardingInterestsScreen(
    coroutineScope: CoroutineScope,
    authRepository: AuthRepository,
    navController: NavHostController,
    sessionErrorMessage: MutableState<String>,
    backStackEntry: NavBackStackEntry
) {
    val vm: InterestsViewModel = viewModel()
    InterestsScreen(
        viewModel = vm,
        onSuccess = { refreshServerStatusAndRoute(coroutineScope, authRepository, navController, sessionErrorMessage) },
        onNavigateBack = { performLogout(coroutineScope, authRepository, navController) }
    )
}

/**
 * Destination: home, the main shell with its tabs.
 */
@Composable
fun homeScreen(
    navController: NavHostController,
    coroutineScope: CoroutineScope,
    authRepository: AuthRepository,
) {
    // Each callback is remembered on navController, so recomposing homeScreen passes
    // MainShellScreen the same lambda instances.
    val onMessages = remember(navController) { { navigateToMessages(navController) } }
    val onNotifications = remember(navController) { { navigateToNotifications(navController) } }
    val onCreatePost = remember(navController) { { navigateToCreatePost(navController) } }
    val onCreateStory = remember(navController) { { navigateToCreateStory(navController) } }
    val onStoryViewer = remember(navController) { { navigateToStoryViewer(navController) } }
    val onPublicProfile = remember(navController) { { userId: Long -> navigateToPublicProfile(navController, userId) } }
    val onMatch = remember(navController) { { matchId: Long -> navigateToMatch(navController, matchId) } }
    // The followers and following lambdas pass id, name and username straight through to the
    // follow_list route builder.
    val onFollowers = remember(navController) { { id: Long, name: String, username: String -> navigateToFollowers(navController, id, name, username) } }
    val onFollowing = remember(navController) { { id: Long, name: String, username: String -> navigateToFollowing(navController, id, name, username) } }
    val onEditProfile = remember(navController) { { navigateToEditProfile(navController) } }
    val onSettings = remember(navController) { { navigateToSettings(navController) } }
    // Taking the photo list, starting index and title, this lambda delegates to openPhotoViewer,
    // which stores them before navigating.
    val onPhotoViewer = remember(navController) { { photos: List<com.example.data.model.Photo>, initialIndex: Int, title: String -> openPhotoViewer(navController, photos, initialIndex, title) } }
    // Keyed on all three captured values, so the lambda is rebuilt if any of them changes.
    val onLogout = remember(coroutineScope, authRepository, navController) { { performLogout(coroutineScope, authRepository, navController) } }
    MainShellScreen(
        onNavigateToMessages = onMessages,
        onNavigateToNotifications = onNotifications,
        onNavigateToCreatePost = onCreatePost,
        onNavigateToCreateStory = onCreateStory,
        onNavigateToStoryViewer = onStoryViewer,
        onNavigateToProfile = onPublicProfile,
        onNavigateToMatch = onMatch,
        onNavigateToFollowers = onFollowers,
        onNavigateToFollowing = onFollowing,
        onNavigateToEditProfile = onEditProfile,
        onNavigateToSettings = onSettings,
        onViewPhoto = onPhotoViewer,
        onLogout = onLogout
    )
}

private fun navigateToMessages(navController: NavHostController) {
    navController.navigate("messages")
}
private fun navigateToNotifications(navController: NavHostController) {
    navController.navigate("notifications")
}
private fun navigateToCreatePost(navController: NavHostController) {
    navController.navigate("create_post")
}
private fun navigateToCreateStory(navController: NavHostController) {
    navController.navigate("create_story")
}
private fun navigateToStoryViewer(navController: NavHostController) {
    navController.navigate("story_viewer")
}
private fun navigateToPublicProfile(navController: NavHostController, userId: Long) {
    // The route string comes from CrushDestinations; it has to match the profile/{userId} pattern
    // registered above.
    navController.navigate(CrushDestinations.publicProfileRoute(userId))
}
private fun navigateToMatch(navController: NavHostController, matchId: Long) {
    navController.navigate(CrushDestinations.matchRoute(matchId))
}
private fun navigateToFollowers(navController: NavHostController, id: Long, name: String, username: String) {
    // followListScreen compares this mode text to "following" ignoring case, and treats anything
    // else as followers.
    navController.navigate(CrushDestinations.followListRoute("followers", id, name, username))
}
private fun navigateToFollowing(navController: NavHostController, id: Long, name: String, username: String) {
    navController.navigate(CrushDestinations.followListRoute("following", id, name, username))
}
private fun navigateToEditProfile(navController: NavHostController) {
    navController.navigate("edit_profile")
}
private fun navigateToSettings(navController: NavHostController) {
    navController.navigate("settings")
}
// Stores the photo session before opening the viewer screen that reads it.
private fun openPhotoViewer(navController: NavHostController, photos: List<com.example.data.model.Photo>, initialIndex: Int, title: String) {
    PhotoViewerSessionState.open(photos = photos, initialIndex = initialIndex, title = title)
    navController.navigate("photo_viewer")
}

// Settings-related destinations of the navigation graph: each composable screen and the
// navigation callbacks it receives. Logging out and deleting the account both go through
// performLogout.
@Composable
fun settingsScreen(
    navController: NavHostController,
    coroutineScope: CoroutineScope,
    authRepository: AuthRepository
) {
    // Every option except logout pushes a route above settings; Back pops settings itself.
    SettingsScreen(
        onNavigateBack = { navController.popBackStack() },
        onNavigateToEditProfile = { navController.navigate("edit_profile") },
        onNavigateToSavedPosts = { navController.navigate("saved_posts") },
        onNavigateToBlockedAccounts = { navController.navigate("blocked_accounts") },
        onNavigateToSafetyCenter = { navController.navigate("safety_center") },
        onNavigateToChangePassword = { navController.navigate("change_password") },
        onNavigateToDeleteAccount = { navController.navigate("delete_account") },
        onLogout = { performLogout(coroutineScope, authRepository, navController) }
    )
}

@Composable
fun blockedAccountsScreen(navController: NavHostController) {
    BlockedAccountsScreen(
        onNavigateBack = { navController.popBackStack() }
    )
}

@Composable
fun safetyCenterScreen(navController: NavHostController) {
    // Blocked accounts opened from here is pushed above safety_center, so Back returns to the
    // safety center.
    SafetyCenterScreen(
        onNavigateBack = { navController.popBackStack() },
        onNavigateToBlockedAccounts = { navController.navigate("blocked_accounts") }
    )
}

@Composable
fun changePasswordScreen(navController: NavHostController) {
    ChangePasswordScreen(
        onNavigateBack = { navController.popBackStack() }
    )
}
/**
 * Takes the same scope and repository as settingsScreen, because both pass them to
 * performLogout.
 */
@Composable
fun deleteAccountScreen(
    navController: NavHostController,
    coroutineScope: CoroutineScope,
    authRepository: AuthRepository
) {
    DeleteAccountScreen(
        onNavigateBack = { navController.popBackStack() },
        onAccountDeleted = { performLogout(coroutineScope, authRepository, navController) }
    )
}

// Navigation destinations for saved posts, edit profile and public profile.

private const val NAV_DIAG_TAG = "CRUSH_NAV"
/**
 * This constant holds the same text as the "photo_viewer" route registered above; other screens in
 * this document use the literal string.
 */
private const val ROUTE_PHOTO_VIEWER = "photo_viewer"

@Composable
internal fun savedPostsScreen(
    navController: NavHostController,
) {
    // Photos go through PhotoViewerSessionState before the viewer route is pushed, as in
    // openPhotoViewer.
    SavedPostsScreen(
        onBack = { navController.popBackStack() },
        onOpenProfile = { userId ->
            navController.navigate(CrushDestinations.publicProfileRoute(userId))
        },
        onOpenPhoto = { photos, index, title ->
            PhotoViewerSessionState.open(photos, index, title)
            navController.navigate(ROUTE_PHOTO_VIEWER)
        },
    )
}

@Composable
private fun editProfileScreen(
    navController: NavHostController,
) {
    EditProfileScreen(
        onBack = { navController.popBackStack() },
    )
}

@Composable
private fun profileScreen(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    // The elvis default covers only a null arguments bundle. Bundle.getLong itself returns 0L when
    // the key is absent.
    val userId = backStackEntry.arguments?.getLong("userId") ?: 0L
    // Scoped to this profile entry, so each profile pushed onto the stack gets its own view model.
    val publicProfileViewModel = viewModel<PublicProfileViewModel>()

    PublicProfileScreen(
        userId = userId,
        onBack = { navController.popBackStack() },
        onOpenMatch = { matchId ->
            navController.navigate(CrushDestinations.matchRoute(matchId))
        },
        onRequestAnonymousMatch = { targetUserId, targetUserName, targetUsername ->
            if (targetUserId > 0) {
                // Only a positive target id builds a thread route; any other value makes the
                // request do nothing.
                val route =
                    CrushDestinations.directThreadRoute(
                        userId = targetUserId,
                        name = targetUserName,
                        username = targetUsername,
                    )
                // Logs the source screen, target and built route under NAV_DIAG_TAG at debug level
                // before navigating.
                Log.d(
                    NAV_DIAG_TAG,
                    "source=PublicProfile " +
                        "targetUserId=$targetUserId " +
                        "targetUsername=$targetUsername " +
                        "route=$route",
                )
                navController.navigate(route)
            }
        },
        onOpenFollowers = { targetUserId, targetUserName, targetUsername ->
            navController.navigate(
                CrushDestinations.followListRoute(
                    mode = "followers",
                    userId = targetUserId,
                    name = targetUserName,
                    username = targetUsername,
                ),
            )
        },
        onOpenFollowing = { targetUserId, targetUserName, targetUsername ->
            navController.navigate(
                CrushDestinations.followListRoute(
                    mode = "following",
                    userId = targetUserId,
                    name = targetUserName,
                    username = targetUsername,
                ),
            )
        },
        onOpenAlbum = { photos, initialIndex, title ->
            PhotoViewerSessionState.open(photos, initialIndex, title)
            navController.navigate(ROUTE_PHOTO_VIEWER)
        },
        onOpenStory = { story ->
            StorySessionState.launch(listOf(story))
            navController.navigate("story_viewer")
        },
        onEditProfile = {
            navController.navigate("edit_profile")
        },
        viewModel = publicProfileViewModel,
    )
}


@Composable
fun followListScreen(navController: NavHostController, animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    // getString returns null when the key is absent, so the mode falls back to "followers".
    val modeStr = backStackEntry.arguments?.getString("mode") ?: "followers"
    val userId = backStackEntry.arguments?.getLong("userId") ?: 0L
    val name = backStackEntry.arguments?.getString("name") ?: ""
    val username = backStackEntry.arguments?.getString("username") ?: ""

    // Example: "Following" gives FOLLOWING, while "followers" or any other text gives FOLLOWERS.
    val mode = if (modeStr.equals("following", ignoreCase = true)) FollowListMode.FOLLOWING else FollowListMode.FOLLOWERS
    
    FollowersFollowingScreen(
        mode = mode,
        targetUserId = userId,
        targetDisplayName = name,
        targetUsername = username,
        onBack = { navController.popBackStack() },
        onNavigateToProfile = { profileUserId ->
            navController.navigate(CrushDestinations.publicProfileRoute(profileUserId))
        },
        onOpenPhotoViewer = { url, caption ->
            PhotoViewerSessionState.openSingle(url, caption)
            navController.navigate("photo_viewer")
        }
    )
}

@Composable
fun photoViewerScreen(navController: NavHostController, animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    // Closing clears PhotoViewerSessionState before popping, so the next opener starts from a
    // fresh session.
    FullscreenPhotoViewerScreen(
        onClose = {
            PhotoViewerSessionState.close()
            navController.popBackStack()
        }
    )
}

@Composable
fun matchScreen(navController: NavHostController, animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    // As in profileScreen, the default covers only a null bundle; a missing key also reads as 0L.
    val matchId = backStackEntry.arguments?.getLong("matchId") ?: 0L
    val matchViewModel: MatchViewModel = viewModel()

    MatchScreen(
        matchId = matchId,
        onBackClick = { navController.popBackStack() },
        onNavigateToProfile = { userId ->
            navController.navigate(CrushDestinations.publicProfileRoute(userId))
        },
        onOpenDirectConversation = { targetUserId, targetName, targetUsername ->
            if(targetUserId > 0L) {
                // Only a positive id is used to build and log a thread route; otherwise the tap is
                // ignored.
                val route = CrushDestinations.directThreadRoute(targetUserId, targetName, targetUsername)
                Log.d(NAV_DIAG_TAG, "source=MatchScreen targetUserId=$targetUserId targetUsername=$targetUsername route=$route")
                navController.navigate(route)
            }
        },
        viewModel = matchViewModel
    )
}

@Composable
fun storyViewerScreen(navController: NavHostController, animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    // The groups and starting indexes come from StorySessionState, which the opening screen filled
    // before navigating here.
    val groups = StorySessionState.activeGroups
    val initialGroupIndex = StorySessionState.initialGroupIndex
    val initialStoryIndex = StorySessionState.initialStoryIndex
    
    // A profile tap closes the story session and pops the viewer before pushing the profile, so
    // Back from the profile skips the viewer. Refresh only increments
    // StorySessionState.refreshTrigger, leaving other code to act on the change.
    StoryViewerScreen(
        groups = groups,
        initialGroupIndex = initialGroupIndex,
        initialStoryIndex = initialStoryIndex,
        onClose = {
            StorySessionState.close()
            navController.popBackStack()
        },
        onProfileClick = { profileUserId ->
            StorySessionState.close()
            navController.popBackStack()
            navController.navigate(CrushDestinations.publicProfileRoute(profileUserId))
        },
        onRefresh = {
            // Señal para recargar las historias
            StorySessionState.refreshTrigger++
        }
    )
}

@Composable
fun createPostScreen(navController: NavHostController, animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    // Both a finished post and a cancel pop the screen, returning to whatever pushed create_post.
    CreatePostScreen(
        onPostCreated = { navController.popBackStack() },
        onClose = { navController.popBackStack() }
    )
}

@Composable
fun createStoryScreen(navController: NavHostController) {
    // Both closing and finishing pop the story composer in the same way.
    CreateStoryScreen(
        onClose = {
            navController.popBackStack()
        },
        onDone = {
            navController.popBackStack()
        }
    )
}

@Composable
fun messagesScreen(navController: NavHostController) {
    // Threads are opened by building the messages/user route from the id, display name and
    // username.
    MessagesScreen(
        onBack = {
            navController.popBackStack()
        },
        onOpenThread  = { userId, displayName, username ->
            // Validate params before building route
            if (userId > 0) {
                // Example: an id of 7 builds a thread route for that user, while 0 or a negative
                // id builds nothing.
                val route = CrushDestinations.directThreadRoute(userId, displayName, username)
                Log.d(NAV_DIAG_TAG, "source=MessagesInbox targetUserId=$userId targetUsername=$username route=$route")
                navController.navigate(route)
            }
        },
        onOpenProfile = { userId ->
            navController.navigate(CrushDestinations.publicProfileRoute(userId))
        }
    )
}

@Composable
fun messagesUserScreen(navController: NavHostController, backStackEntry: NavBackStackEntry) {
    // The name and username arguments default when absent from the route, and a null bundle falls
    // back to an empty string.
    val userId = backStackEntry.arguments?.getLong("userId") ?: 0L
    val name = backStackEntry.arguments?.getString("name") ?: ""
    val username = backStackEntry.arguments?.getString("username") ?: ""
    DirectMessageScreen(
        userId = userId,
        displayName = name,
        username = username,
        onBack = { navController.popBackStack() },
        onOpenProfile = { targetUserId ->
            navController.navigate(CrushDestinations.publicProfileRoute(targetUserId))
        }
    )
}

// ── Notifications ─────────────────────────────────────────────────────
@Composable
fun notificationsScreen(navController: NavHostController) {
    // The home, post and story callbacks all go to home with popUpTo("home") and launchSingleTop.
    // Example: a stack of home, messages, notifications returns to the existing home entry instead
    // of pushing a second copy.
    NotificationsScreen(
        onBack = {
            navController.popBackStack()
        },
        onOpenProfile = { targetUserId ->
            // Guard against invalid userId
            if (targetUserId > 0) {
                // Profiles open only for a positive id; any other value leaves the user on
                // notifications.
                navController.navigate(CrushDestinations.publicProfileRoute(targetUserId))
            }
        },
        onOpenHome = {
            navController.navigate("home") { popUpTo("home"); launchSingleTop = true }
        },
        onOpenMessageThread = { userId, displayName, username ->
            // Guard against invalid userId
            if (userId > 0) {
                // This uses the same positive-id guard and thread route as the inbox, without the
                // diagnostic log.
                val route = CrushDestinations.directThreadRoute(userId, displayName, username)
                navController.navigate(route)
            }
        },
        onOpenPost = {
            navController.navigate("home") { popUpTo("home"); launchSingleTop = true }
        },
        onOpenStory = {
            navController.navigate("home") { popUpTo("home"); launchSingleTop = true }
        }
    )
}
