/*
 * Holds the bottom sheet's fixed composable lambdas as vals on an object, so each lambda is built
 * once when the object is first accessed and the same instance is reused by every caller. None of
 * them take parameters or read state beyond the theme and crushPink.
 */
package com.example.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.ui.theme.crushPink

// Lambda singletons for PostLikesBottomSheet.

internal object PostLikesBottomSheetSingletons {

    /**
     * The 2dp corner radius is half the 4dp height, so the bar's ends are fully round. Padding
     * comes before size, so the 10dp margin sits outside the bar. Clip comes before background, so
     * the fill follows the rounded shape.
     */
    internal val dragHandleBar: @Composable () -> Unit =
        {
            Box(
                modifier = Modifier
                    .padding(vertical = 10.dp)
                    .size(width = 40.dp, height = 4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f)),
            )
        }

    internal val closeIconContent: @Composable () -> Unit =
        {
            Icon(Icons.Default.Close, "Close", Modifier.size(22.dp), MaterialTheme.colorScheme.onSurfaceVariant)
        }

    /**
     * The RowScope receiver means this lambda fits only Row-based slots, such as a button's
     * content, which lay out the icon, gap and label horizontally.
     */
    internal val tryAgainButtonContent: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        {
            Icon(Icons.Default.Refresh, null, Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text("Try Again")
        }

    internal val heartIconBox: @Composable () -> Unit =
        {
            Box(contentAlignment = Alignment.Center) {
                // The null content description marks the heart as decorative, so screen readers
                // skip it.
                Icon(Icons.Default.Favorite, null, Modifier.size(28.dp), crushPink)
            }
        }

    /**
     * The bold labelSmall text in crushPink has its own padding, so it keeps spacing around
     * itself.
     */
    internal val youLabel: @Composable () -> Unit =
        {
            Text(
                "You",
                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                color = crushPink,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            )
        }

}
