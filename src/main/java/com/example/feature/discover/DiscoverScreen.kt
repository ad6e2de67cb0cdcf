package com.example.feature.discover

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.crushPink
import com.example.ui.theme.crushTextSecondaryLight
import com.example.ui.theme.crushWhite

internal val DiscoverTitle: @Composable () -> Unit = {
    Text(
        text  = "Discover Students",
        style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
        color = MaterialTheme.colorScheme.onSurface,
    )
}

/**
 * The bar's background is set to the surface color so it blends with the screen instead of using
 * the default container tint.
 */
internal val DiscoverTopBar: @Composable () -> Unit = {

    TopAppBar(
        title = DiscoverTitle,
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.surface,
        ),
    )
}

internal val SearchPlaceholderText: @Composable () -> Unit = {

    Text(
        text     = "Search by name, college, major, interest...",
        fontSize = 13.sp,
        color    = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

internal val SearchIcon: @Composable () -> Unit = {

    Icon(
        Icons.Default.Search,
        contentDescription = "Search",
        modifier = Modifier.size(20.dp),
        tint = crushPink,
    )
}

internal val ClearSearchIcon: @Composable () -> Unit = {

    Icon(
        Icons.Default.Clear,
        contentDescription = "Clear search",
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

internal val LargeSearchIcon: @Composable () -> Unit = {

    Box(contentAlignment = Alignment.Center) {
        // The content description is null, so screen readers skip this icon and treat it as
        // decoration.
        Icon(
            Icons.Default.Search,
            contentDescription = null,
            modifier = Modifier.size(36.dp),
            tint = crushPink,
        )
    }
}

internal val ReportUserIcon: @Composable () -> Unit = {

    Box(contentAlignment = Alignment.Center) {
        // Unlike the search artwork, this icon has a description because it may be the only label
        // on a report action.
        Icon(
            Icons.Default.Flag,
            contentDescription = "Report User",
            modifier = Modifier.size(16.dp),
            tint = crushWhite,
        )
    }
}

/**
 * These empty slots are passed as Surface content, so each Surface draws only its sized, tinted,
 * rounded shape. Text added here would be drawn inside the placeholder bars.
 */
internal val HeaderPlaceholder: @Composable () -> Unit = {

}

internal val PlaceholderLine: @Composable () -> Unit = {

}

internal val PlaceholderShortLine: @Composable () -> Unit = {

}

internal val PlaceholderCardLeft: @Composable () -> Unit = {

}

internal val PlaceholderCardRight: @Composable () -> Unit = {

}

// Skeleton layout made of empty tinted surfaces.
internal val DiscoverBody: @Composable () -> Unit = {

    Column(modifier = Modifier.fillMaxSize()) {
        // The header is the only block with a fixed full-width height. Its tint differs slightly
        // from the line and card bars.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(160.dp),
            color    = Color(0xFFF2EAF4),
            content  = HeaderPlaceholder
        )
        // Each card takes half of what is left after the 16dp side padding and the 8dp gap: on a
        // 360dp screen, (360 - 32 - 8) / 2 = 160dp each. The Spacer sits between two 8dp spacedBy
        // gaps, so the card row starts 24dp below the short line.
        Column(
            modifier            = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content             = {
                Surface(
                    modifier = Modifier.width(140.dp).height(16.dp),
                    shape = RoundedCornerShape(4.dp),
                    color    = Color(0xFFF0E6F2),
                    content              = PlaceholderLine
                )
                Surface(
                    modifier = Modifier.width(90.dp).height(12.dp),
                    shape = RoundedCornerShape(4.dp),
                    color    = Color(0xFFF0E6F2),
                    content             = PlaceholderShortLine
                )
                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    modifier              = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    content               = {
                        Surface(
                            modifier = Modifier.weight(1f).height(40.dp),
                            shape = RoundedCornerShape(8.dp),
                            color    = Color(0xFFF0E6F2),
                            content                = PlaceholderCardLeft
                        )
                        Surface(
                            modifier = Modifier.weight(1f).height(40.dp),
                            shape = RoundedCornerShape(8.dp),
                            color    = Color(0xFFF0E6F2),
                            content               = PlaceholderCardRight
                        )
                    }
                )
            }
        )

    }
}

/**
 * The second positional argument is the content description, not a label shown on screen.
 */
internal val CloseIcon: @Composable () -> Unit = {

    Icon(Icons.Default.Close, "Close", tint = crushTextSecondaryLight)
}

internal val DetailsPlaceholderText: @Composable () -> Unit = {

    Text("Additional details (optional)...", fontSize = 13.sp, color = crushTextSecondaryLight)
}
