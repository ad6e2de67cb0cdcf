/*
 * Builds the settings hub from SettingsViewModel state and the app-wide ThemeManager. Until a user
 * is loaded, the body is a spinner or a full-screen error with retry. Once loaded, it shows the
 * profile header, grouped link rows, the discoverability switch and the theme choices, and
 * transient messages go to a snackbar. Navigation and logout are callbacks owned by the caller,
 * and logout runs only after a confirmation dialog. The private helpers keep the rows consistent,
 * and SettingsSubScreenTopBar is the bar shared with the screens reached from here.
 */
package com.example.feature.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.data.model.User
import com.example.ui.components.CrushError
import com.example.ui.components.CrushLoading
import com.example.ui.components.CrushOutlinedButton
import com.example.ui.components.CrushUserAvatar
import com.example.ui.theme.ThemeManager
import com.example.ui.theme.ThemeMode
import com.example.ui.theme.crushErrorColor
import com.example.ui.theme.crushPink
import com.example.ui.theme.crushTextSecondaryLight

/**
 * Settings hub: profile header, discoverability, theme, links to the account and safety screens,
 * and log out. Logging out goes through onLogout, the app's one logout path (server, then token).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    onNavigateBack: () -> Unit,
    onNavigateToEditProfile: () -> Unit,
    onNavigateToSavedPosts: () -> Unit,
    onNavigateToBlockedAccounts: () -> Unit,
    onNavigateToSafetyCenter: () -> Unit,
    onNavigateToChangePassword: () -> Unit,
    onNavigateToDeleteAccount: () -> Unit,
    onLogout: () -> Unit,
    viewModel: SettingsViewModel = viewModel()
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // The theme comes from ThemeManager rather than the view model, so a change made here reaches
    // every other collector of themeMode.
    val themeMode by ThemeManager.themeMode.collectAsStateWithLifecycle()
    // The context is needed by ThemeManager.setThemeMode below.
    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }
    // rememberSaveable keeps the logout dialog open across configuration changes and activity
    // recreation.
    var showLogoutConfirm by rememberSaveable { mutableStateOf(false) }

    // Keyed on both messages, the effect restarts if either one changes; an error wins over a
    // success message when both are set.
    LaunchedEffect(uiState.errorMessage, uiState.successMessage) {
        val message = uiState.errorMessage ?: uiState.successMessage
        // A load error without a user is shown full screen instead.
        if (message != null && uiState.user != null) {
            snackbarHostState.showSnackbar(message)
            // showSnackbar suspends until the snackbar is dismissed, so dismissMessage runs only
            // after it closes. If a key changes first, the effect is cancelled and this call is
            // skipped.
            viewModel.dismissMessage()
        }
    }

    Scaffold(
        modifier = Modifier.testTag("settings_screen"),
        snackbarHost = { SnackbarHost(snackbarHostState) },
        topBar = { SettingsSubScreenTopBar("Settings", onNavigateBack) },
        containerColor = MaterialTheme.colorScheme.background
    ) { innerPadding ->
        val user = uiState.user
        if (user == null) {
            Box(modifier = Modifier.fillMaxSize().padding(innerPadding), contentAlignment = Alignment.Center) {
                // The error view needs both an error and no load in progress. Every other state
                // without a user, including the initial one, shows the spinner.
                if (uiState.errorMessage != null && !uiState.isLoading) {
                    CrushError(
                        message = uiState.errorMessage ?: "Unable to load account settings.",
                        modifier = Modifier.padding(24.dp),
                        onRetry = { viewModel.loadSettingsProfile() }
                    )
                } else {
                    CrushLoading(message = "Loading settings...")
                }
            }
            // Leaves the Scaffold content early, so nothing below touches the missing user.
            return@Scaffold
        }

        // The whole column scrolls as one; sections are plain rows in declaration order, not a
        // lazy list.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
        ) {
            SettingsProfileHeader(user)
            HorizontalDivider()

            SettingsSectionTitle("Account")
            SettingsLinkRow(Icons.Default.Edit, "Edit profile", "settings_edit_profile", onNavigateToEditProfile)
            SettingsLinkRow(Icons.Default.Bookmark, "Saved posts", "settings_saved_posts", onNavigateToSavedPosts)
            SettingsLinkRow(Icons.Default.Lock, "Change password", "settings_change_password", onNavigateToChangePassword)

            SettingsSectionTitle("Privacy & safety")
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Default.Visibility, contentDescription = null, tint = crushPink)
                Spacer(Modifier.width(16.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text("Discoverable", style = MaterialTheme.typography.bodyLarge)
                    Text(
                        "Show my profile in Discover",
                        style = MaterialTheme.typography.bodySmall,
                        color = crushTextSecondaryLight
                    )
                }
                // checked mirrors user.isDiscoverable, so the switch moves only when the view
                // model's user changes. It is disabled while a toggle request runs, so taps can't
                // pile up.
                Switch(
                    checked = user.isDiscoverable,
                    onCheckedChange = { viewModel.setDiscoverability(it) },
                    enabled = !uiState.isTogglingDiscoverable,
                    modifier = Modifier.testTag("settings_discoverable_switch")
                )
            }
            SettingsLinkRow(Icons.Default.Block, "Blocked accounts", "settings_blocked_accounts", onNavigateToBlockedAccounts)
            SettingsLinkRow(Icons.Default.Security, "Safety center", "settings_safety_center", onNavigateToSafetyCenter)

            SettingsSectionTitle("Theme")
            // One row per ThemeMode entry, in declaration order and tagged by the enum name. The
            // row and its radio button both call setThemeMode with the same mode, so a tap
            // anywhere on the row selects it.
            ThemeMode.entries.forEach { mode ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { ThemeManager.setThemeMode(context, mode) }
                        .padding(horizontal = 16.dp, vertical = 4.dp)
                        .testTag("settings_theme_${mode.name}"),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // selected compares with the collected themeMode, so the radio updates once
                    // ThemeManager publishes the new mode.
                    RadioButton(selected = themeMode == mode, onClick = { ThemeManager.setThemeMode(context, mode) })
                    Spacer(Modifier.width(8.dp))
                    Text(mode.title, style = MaterialTheme.typography.bodyLarge)
                }
            }

            HorizontalDivider(modifier = Modifier.padding(top = 8.dp))
            // Passing crushErrorColor as the tint also turns the title red, through the check in
            // SettingsLinkRow.
            SettingsLinkRow(
                Icons.Default.DeleteForever, "Delete account", "settings_delete_account", onNavigateToDeleteAccount,
                tint = crushErrorColor
            )
            // The button only opens the confirmation dialog; onLogout runs from the dialog's
            // confirm button.
            CrushOutlinedButton(
                text = "Log out",
                onClick = { showLogoutConfirm = true },
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                testTag = "settings_logout"
            )
            // The bottom spacer keeps the logout button clear of the screen edge when scrolled to
            // the end.
            Spacer(Modifier.height(24.dp))
        }
    }

    // The dialog is composed after the Scaffold and depends only on showLogoutConfirm. The flag is
    // cleared before onLogout, so the dialog is gone even if the caller keeps this screen.
    if (showLogoutConfirm) {
        AlertDialog(
            onDismissRequest = { showLogoutConfirm = false },
            title = { Text("Log out?") },
            text = { Text("You will need to log in again to use CRUSH.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        showLogoutConfirm = false
                        onLogout()
                    },
                    modifier = Modifier.testTag("settings_logout_confirm")
                ) { Text("Log out", color = crushErrorColor) }
            },
            dismissButton = {
                TextButton(onClick = { showLogoutConfirm = false }) { Text("Cancel") }
            }
        )
    }
}

@Composable
private fun SettingsProfileHeader(user: User) {
    // Missing fields are left out: a null name becomes empty text, and the username and college
    // lines appear only when present, with the short college name preferred over the full one.
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp).testTag("settings_profile_header"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CrushUserAvatar(photoUrl = user.profilePhoto, name = user.name, username = user.username, size = 64.dp)
        Spacer(Modifier.width(14.dp))
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(user.name ?: "", style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
                // The badge shows only for college-verified users and, unlike the other icons
                // here, has a description for accessibility.
                if (user.isCollegeVerified) {
                    Spacer(Modifier.width(4.dp))
                    Icon(Icons.Default.Verified, contentDescription = "Verified", tint = crushPink, modifier = Modifier.size(16.dp))
                }
            }
            user.username?.let {
                Text("@$it", style = MaterialTheme.typography.bodySmall, color = crushTextSecondaryLight)
            }
            (user.collegeShortName ?: user.college)?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = crushTextSecondaryLight)
            }
        }
    }
}

/**
 * Extra top padding separates each section title from the rows above it.
 */
@Composable
private fun SettingsSectionTitle(title: String) {
    Text(
        text = title,
        style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold),
        color = crushPink,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 4.dp)
    )
}

/**
 * A full-width navigation row made of an icon, a title and a trailing arrow. The title takes the
 * tint only when it is crushErrorColor; with the default pink, the icon is pink and the title uses
 * onSurface.
 */
@Composable
private fun SettingsLinkRow(
    icon: ImageVector,
    title: String,
    testTag: String,
    onClick: () -> Unit,
    tint: Color = crushPink
) {
    // clickable comes before padding, so the padded 14dp band is part of the touch target and
    // ripple.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp)
            .testTag(testTag),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, tint = tint)
        Spacer(Modifier.width(16.dp))
        Text(
            title,
            style = MaterialTheme.typography.bodyLarge,
            color = if (tint == crushErrorColor) tint else MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.weight(1f)
        )
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = crushTextSecondaryLight)
    }
}

/**
 * Top bar of the screens reached from Settings: title and back arrow.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SettingsSubScreenTopBar(title: String, onNavigateBack: () -> Unit) {
    // Shared by the delete account, saved posts and settings screens; the title is bold titleLarge
    // and the back arrow has a description for accessibility.
    TopAppBar(
        title = { Text(title, style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)) },
        navigationIcon = {
            IconButton(onClick = onNavigateBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
        }
    )
}
