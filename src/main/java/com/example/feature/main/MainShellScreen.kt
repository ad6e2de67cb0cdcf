/*
 * Hosts the app's main tabbed area: a Scaffold with a bottom navigation bar, a snackbar host and a
 * crossfading content area that shows one tab screen at a time. The chosen tab, the current user,
 * notices and per-tab reselect triggers come from MainShellViewModel, and unread badge counts come
 * from ActivityBadgeViewModel. Tab changes always go back through viewModel.selectTab, so the bar,
 * the tab screens and the profile shortcut all share one source of truth. On first composition the
 * screen sets up notification channels and background sync, and asks once for the notification
 * permission.
 */
package com.example.feature.main

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.feature.create.CreatePlaceholderScreen
import com.example.feature.crush.CrushScreen
import com.example.feature.discover.DiscoverScreen
import com.example.feature.home.HomeScreen
import com.example.feature.profile.ProfileScreen

/**
 * All navigation that leaves the shell goes out through the callback parameters; only tab switches
 * are handled here.
 */
@Composable
fun MainShellScreen(
    onNavigateToMessages: () -> Unit,
    onNavigateToNotifications: () -> Unit,
    onNavigateToCreatePost: () -> Unit,
    onNavigateToCreateStory: () -> Unit = {},
    onNavigateToStoryViewer: () -> Unit = {},
    onNavigateToProfile: (Long) -> Unit = {},
    onNavigateToMatch: (Long) -> Unit = {},
    onNavigateToFollowers: (Long, String, String) -> Unit = { _, _, _ -> },
    onNavigateToFollowing: (Long, String, String) -> Unit = { _, _, _ -> },
    onNavigateToEditProfile: () -> Unit = {},
    onNavigateToSettings: () -> Unit = {},
    onViewPhoto: (List<String>, Int, String) -> Unit = { _, _, _ -> },
    onLogout: () -> Unit,
    viewModel: MainShellViewModel = viewModel(),
    badgeViewModel: ActivityBadgeViewModel = viewModel(),
    modifier: Modifier = Modifier
) {
    val uiState by viewModel.uiState.collectAsState()
    // Each reselect trigger is read here only to be passed unchanged to its own tab's screen.
    val homeReselectTrigger by viewModel.homeReselectTrigger.collectAsState()
    val discoverReselectTrigger by viewModel.discoverReselectTrigger.collectAsState()
    val crushReselectTrigger by viewModel.crushReselectTrigger.collectAsState()
    val profileReselectTrigger by viewModel.profileReselectTrigger.collectAsState()
    
    // These counts reach HomeScreen only; the other tabs get no badge data.
    val notificationUnreadCount by badgeViewModel.notificationUnreadCount.collectAsState()
    val messageUnreadCount by badgeViewModel.messageUnreadCount.collectAsState()
    
    // Kept in remember so the same host, and any snackbar it is showing, survives recomposition.
    val snackbarHostState = remember { SnackbarHostState() }
    
    val lifecycleOwner = LocalLifecycleOwner.current
    val context = androidx.compose.ui.platform.LocalContext.current
    // The callback ignores isGranted and repeats channel setup and sync scheduling whether the
    // user allows or denies the permission.
    val notificationPermissionLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        contract = androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        com.example.core.notification.CrushNotificationManager.initNotificationChannels(context)
        com.example.core.notification.NotificationSyncWorker.schedulePeriodicSync(context)
    }
    
    // Keyed on Unit, so this runs once each time the shell enters composition; channel setup and
    // sync scheduling come before the permission check and run on every API level.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        com.example.core.notification.CrushNotificationManager.initNotificationChannels(context)
        com.example.core.notification.NotificationSyncWorker.schedulePeriodicSync(context)
        
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (Tiramisu), so older devices
        // skip the prompt entirely.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            val prefs = context.getSharedPreferences("crush_permission_prefs", android.content.Context.MODE_PRIVATE)
            val hasAsked = prefs.getBoolean("has_asked_post_notifications", false)
            if (!hasAsked) {
                // The flag is saved before the launch, so the prompt is requested at most once
                // while these preferences persist, even if the user dismisses it.
                prefs.edit().putBoolean("has_asked_post_notifications", true).apply()
                notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    // Refresh badges on ON_RESUME lifecycle
    DisposableEffect(lifecycleOwner) {
        // Badges are refreshed each time the lifecycle owner reaches ON_RESUME.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                badgeViewModel.refreshBadges()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer here keeps it from outliving the composable; because the effect is
        // keyed on lifecycleOwner, a new owner gets a fresh observer.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Observe snackbar messages
    LaunchedEffect(uiState.noticeMessage) {
        // showSnackbar suspends until the snackbar is dismissed or times out, and only then is
        // clearNotice called. If it resets the notice to null, showing the same text later changes
        // the key again and starts the effect anew.
        uiState.noticeMessage?.let { msg ->
            snackbarHostState.showSnackbar(msg)
            viewModel.clearNotice()
        }
    }

    // Opening your own profile switches to the PROFILE tab instead of pushing a new screen. With a
    // current user id of 42, a target of 42 selects the tab and a target of 7 calls
    // onNavigateToProfile. When the id is null or 0 or less, the call always goes out.
    val handleNavigateToProfile: (Long) -> Unit = { targetUserId ->
        val myId = uiState.currentUser?.id
        if (myId != null && myId > 0 && targetUserId == myId) {
            viewModel.selectTab(MainTab.PROFILE)
        } else {
            onNavigateToProfile(targetUserId)
        }
    }

    Scaffold(
        modifier = modifier
            .fillMaxSize()
            .testTag("main_shell_screen"),
        containerColor = MaterialTheme.colorScheme.background,
        bottomBar = {
            MainBottomNav(
                currentTab = uiState.currentTab,
                onTabSelected = { tab -> viewModel.selectTab(tab) }
            )
        },
        snackbarHost = {
            SnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier.testTag("main_snackbar_host")
            )
        }
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentAlignment = Alignment.TopStart
        ) {
            // The content fades over 200 ms whenever currentTab changes; during the fade both the
            // old and new tab screens are composed.
            Crossfade(
                targetState = uiState.currentTab,
                animationSpec = tween(200),
                label = "tab_crossfade"
            ) { tab ->
                when (tab) {
                    MainTab.HOME -> {
                        HomeScreen(
                            user = uiState.currentUser,
                            homeReselectTrigger = homeReselectTrigger,
                            onRefreshBadges = { badgeViewModel.refreshBadges() },
                            onNavigateToMessages = onNavigateToMessages,
                            onNavigateToNotifications = onNavigateToNotifications,
                            onNavigateToCreatePost = onNavigateToCreatePost,
                            onNavigateToCreateStory = onNavigateToCreateStory,
                            onNavigateToStoryViewer = onNavigateToStoryViewer,
                            onNavigateToProfile = handleNavigateToProfile,
                            onViewPhoto = onViewPhoto,
                            notificationUnreadCount = notificationUnreadCount,
                            messageUnreadCount = messageUnreadCount
                        )
                    }
                    MainTab.DISCOVER -> {
                        DiscoverScreen(
                            onNavigateToProfile = handleNavigateToProfile,
                            discoverReselectTrigger = discoverReselectTrigger
                        )
                    }
                    MainTab.CREATE -> {
                        // The CREATE tab shows a placeholder that forwards to the same post and
                        // story creation callbacks the Home tab uses.
                        CreatePlaceholderScreen(
                            onCreatePost = onNavigateToCreatePost,
                            onCreateStory = onNavigateToCreateStory
                        )
                    }
                    MainTab.CRUSH -> {
                        CrushScreen(
                            onNavigateToProfile = handleNavigateToProfile,
                            onNavigateToMatch = onNavigateToMatch,
                            onNavigateToDiscover = {
                                viewModel.selectTab(MainTab.DISCOVER)
                            },
                            crushReselectTrigger = crushReselectTrigger
                        )
                    }
                    MainTab.PROFILE -> {
                        ProfileScreen(
                            user = uiState.currentUser,
                            onNavigateToEditProfile = onNavigateToEditProfile,
                            onNavigateToSettings = onNavigateToSettings,
                            onLogout = onLogout,
                            onNavigateToFollowers = onNavigateToFollowers,
                            onNavigateToFollowing = onNavigateToFollowing,
                            onViewPhoto = { url, title -> onViewPhoto(listOf(url), 0, title) },
                            profileReselectTrigger = profileReselectTrigger
                        )
                    }
                }
            }
        }
    }
}
