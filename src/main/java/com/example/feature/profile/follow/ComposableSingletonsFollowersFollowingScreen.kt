/*
 * Defines the composable slot content for the followers and following screen: a back arrow, the
 * search placeholder text, search and clear icons, and a people icon for an empty list. Each is a
 * top-level lambda built once, so every caller reuses the same instance.
 */
package com.example.feature.profile.follow

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.theme.crushPink
import com.example.ui.theme.crushViolet

internal val backIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back",
        tint = MaterialTheme.colorScheme.onSurface,
    )
}

internal val searchPlaceholder: @Composable () -> Unit = {
Text(text= "Search students...", color= MaterialTheme.colorScheme.onSurfaceVariant, style= MaterialTheme.typography.bodyMedium)
}

/**
 * Unlike the back and clear icons, this one uses the fixed crushViolet tint rather than a theme
 * color role.
 */
internal val searchIcon: @Composable () -> Unit = {
Icon(imageVector= Icons.Default.Search, contentDescription= "Search", tint= crushViolet)
}

internal val clearSearchIcon: @Composable () -> Unit = {
Icon(imageVector= Icons.Default.Clear, contentDescription= "Clear search", tint= MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * The null contentDescription marks the icon as decorative for accessibility services; the Box
 * centers it.
 */
internal val emptyListIcon: @Composable () -> Unit = {
Box(contentAlignment= Alignment.Center) { Icon(imageVector= Icons.Default.People, contentDescription= null, modifier= Modifier.size(36.dp), tint= crushPink) }
}
