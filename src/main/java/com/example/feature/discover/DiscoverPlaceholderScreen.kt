/*
 * Shows a fixed "Discover" title in a Scaffold with an empty top bar and a fixed background
 * colour; it keeps no state and takes only an optional modifier from the caller.
 */
package com.example.feature.discover

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
fun DiscoverPlaceholderScreen(
    modifier: Modifier = Modifier
) {
    // The test tag goes on the caller's modifier so UI tests can find the screen, and the
    // Scaffold's content padding is applied before the extra 24 dp inset.
    Scaffold(
        modifier = modifier.testTag("discover_placeholder_screen"),
        containerColor = Color(0xFFFCF9FC),
        topBar = {},
        content = { padding ->
        Text(
            text = "Discover",
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(24.dp),
            style = MaterialTheme.typography.titleLarge,
            color = Color.DarkGray
        )
        }
    )
}
