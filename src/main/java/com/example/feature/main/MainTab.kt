/*
 * Defines the fixed set of top-level tabs, pairing each with its label, an icon for the selected
 * state, an icon for the unselected state and a tag for locating it in UI tests.
 * `MainShellViewModel` switches between these values and keys its reselect counters on them.
 */
package com.example.feature.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.Explore as OutlinedExplore
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Home as OutlinedHome
import androidx.compose.material.icons.outlined.Person as OutlinedPerson
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Represents the top-level navigation tabs in the app.
 */
enum class MainTab(
    val title: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector,
    val testTag: String
) {
    HOME(
        title = "Home",
        selectedIcon = Icons.Filled.Home,
        unselectedIcon = Icons.Outlined.OutlinedHome,
        testTag = "tab_home"
    ),
    DISCOVER(
        title = "Discover",
        selectedIcon = Icons.Filled.Explore,
        unselectedIcon = Icons.Outlined.OutlinedExplore,
        testTag = "tab_discover"
    ),
    /**
     * Uses the same filled icon for both states, so its look does not change with selection, and
     * the view model gives it no reselect event.
     */
    CREATE(
        title = "Create",
        selectedIcon = Icons.Filled.Add,
        unselectedIcon = Icons.Filled.Add,
        testTag = "tab_create"
    ),
    CRUSH(
        title = "Crush",
        selectedIcon = Icons.Filled.Favorite,
        unselectedIcon = Icons.Outlined.FavoriteBorder,
        testTag = "tab_crush"
    ),
    /**
     * The unselected icons for `HOME`, `DISCOVER` and `PROFILE` are outlined variants imported
     * under aliases.
     */
    PROFILE(
        title = "Profile",
        selectedIcon = Icons.Filled.Person,
        unselectedIcon = Icons.Outlined.OutlinedPerson,
        testTag = "tab_profile"
    )
}
