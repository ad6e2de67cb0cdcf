/*
 * Draws a brand lockup: a circular gradient badge with a white mark icon, which can pulse, beside
 * a column with the "CRUSH" title and an optional subtitle. A scale factor is worked out first and
 * applied only to the badge, so the text never moves. logoSize and textSize default to size and
 * fontSize, and callers can set either one of each pair.
 */
package com.example.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.R
import com.example.ui.theme.CrushGradients
import com.example.ui.theme.crushPink
import com.example.ui.theme.crushWhite

@Composable
fun CrushLogo(
    modifier: Modifier = Modifier,
    size: Dp = 48.dp,
    fontSize: TextUnit = 32.sp,
    showHeartAnimation: Boolean = true,
    subtitle: String? = null,
    logoSize: Dp = size,
    textSize: TextUnit = fontSize,
    showTagline: Boolean = true,
    showName: Boolean = true
) {
    // The animated branch gives a value that changes every frame, while the else branch gives a
    // constant 1f that never recomposes.
    val scale = if (showHeartAnimation) {
        val infiniteTransition = rememberInfiniteTransition(label = "heartbeat")
        // With Reverse mode the value goes from 1 to 1.12 in 800 ms and back in another 800 ms, so
        // each full beat takes 1.6 s; a 48 dp badge peaks at about 53.8 dp.
        val animScale by infiniteTransition.animateFloat(
            initialValue = 1f,
            targetValue = 1.12f,
            animationSpec = infiniteRepeatable(
                animation = tween(800, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "heartScale"
        )
        animScale
    } else {
        1f
    }

    // UI tests can find the whole lockup through the "crush_logo" test tag.
    Row(
        modifier = modifier.testTag("crush_logo"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Pulsing circular gradient badge holding the logo mark
        Box(
            modifier = Modifier
                .size(logoSize)
                .scale(scale)
                .clip(CircleShape)
                .background(CrushGradients.primary),
            contentAlignment = Alignment.Center
        ) {
            // The mark is 72% of the badge, so a 48 dp badge holds a 34.56 dp icon that stays
            // inside the circular clip.
            Icon(
                painter = painterResource(id = R.drawable.ic_crush_logo_mark),
                contentDescription = "CRUSH Logo Icon",
                modifier = Modifier.size(logoSize * 0.72f),
                tint = crushWhite
            )
        }

        // The gap stays 12 dp whatever logoSize is. The scale modifier only changes drawing, not
        // layout, so the pulse never moves the text.
        Spacer(modifier = Modifier.width(12.dp))

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // With showName false and a subtitle present, the subtitle alone fills the column.
            if (showName) Text(
                text = "CRUSH",
                color = crushPink,
                fontSize = textSize,
                fontWeight = FontWeight.Black,
                letterSpacing = 2.sp,
                style = MaterialTheme.typography.displaySmall
            )
            // A null subtitle, or showTagline off, leaves only the title in the column.
            if (subtitle != null && showTagline) {
                // The subtitle uses the theme's onSurfaceVariant color rather than the brand pink,
                // so it follows light and dark schemes.
                Text(
                    text = subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
