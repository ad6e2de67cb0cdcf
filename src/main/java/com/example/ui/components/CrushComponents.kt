package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import com.example.core.api.MediaUrlResolver
import com.example.ui.theme.crushErrorColor
import com.example.ui.theme.crushPink

@Composable
fun CrushCard(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 24.dp,
    backgroundColor: Color = MaterialTheme.colorScheme.surface,
    borderColor: Color = MaterialTheme.colorScheme.outlineVariant,
    content: @Composable BoxScope.() -> Unit
) {
    // fillMaxWidth is always applied, so a caller's modifier cannot make the card narrower than
    // its parent.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(cornerRadius)),
        shape = RoundedCornerShape(cornerRadius),
        color = backgroundColor,
        border = BorderStroke(1.dp, borderColor),
        shadowElevation = 2.dp
    ) {
        // Content always gets a fixed 20dp inset from the card edge.
        Box(modifier = Modifier.padding(20.dp)) {
            content()
        }
    }
}

@Composable
fun CrushLoading(
    modifier: Modifier = Modifier,
    message: String? = "Connecting to CRUSH..."
) {
    Column(
        modifier = modifier
            .testTag("crush_loading"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // Spinning progress indicator inside a tinted circle
        Box(
            modifier = Modifier
                .size(60.dp)
                .clip(CircleShape)
                .background(crushPink.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(36.dp),
                color = crushPink,
                strokeWidth = 3.dp
            )
        }
        
        // A null message drops the spacer too, leaving the indicator with no trailing gap.
        if (message != null) {
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = message,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

@Composable
fun CrushError(
    message: String,
    modifier: Modifier = Modifier,
    onRetry: (() -> Unit)? = null,
    icon: ImageVector = Icons.Default.ErrorOutline
) {
    // Clip comes before background so the tint is rounded. Padding comes after the border so
    // content sits inside it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(crushErrorColor.copy(alpha = 0.10f))
            .border(1.dp, crushErrorColor.copy(alpha = 0.25f), RoundedCornerShape(20.dp))
            .padding(16.dp)
            .testTag("crush_error_banner"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = icon,
                contentDescription = "Error icon",
                modifier = Modifier.size(22.dp),
                tint = crushErrorColor
            )
            Spacer(modifier = Modifier.width(10.dp))
            Text(
                text = message,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium.copy(
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Medium
                )
            )
        }
        // The retry button, and its spacing, appear only when a retry callback is given.
        if (onRetry != null) {
            Spacer(modifier = Modifier.height(12.dp))
            CrushOutlinedButton(
                text = "Retry",
                modifier = Modifier.fillMaxWidth(0.5f),
                onClick = onRetry,
                height = 44.dp
            )
        }
    }
}

/**
 * User avatar: loads the resolved photo URL with Coil, falling back to the
 * first letter of the name or username, or a person icon.
 * Supports an optional story ring.
 */
@Composable
fun CrushUserAvatar(
    photoUrl: String?,
    modifier: Modifier = Modifier,
    name: String? = null,
    username: String? = null,
    size: Dp = 48.dp,
    storyBorder: BorderStroke? = null,
    storyRingPadding: Dp = 3.dp,
    shape: Shape = CircleShape,
    fallbackBackgroundColor: Color = MaterialTheme.colorScheme.surfaceVariant,
    fallbackTextColor: Color = crushPink,
    fallbackIconColor: Color = crushPink,
    fontSize: TextUnit? = null,
    contentDescription: String? = null,
    testTag: String? = null,
    onClick: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null
) {
    val context = LocalContext.current
    // Resolved on every recomposition; only the initial letter is remembered, keyed on name and
    // username.
    val resolvedUrl = MediaUrlResolver.resolve(photoUrl)

    // Prefers the trimmed name, falling through to the username when the name is null or blank.
    // Takes the first letter or digit, uppercased, so a name of "  @ann" gives "A". Yields null
    // when neither has one, which selects the person icon.
    val initialLetter = remember(name, username) {
        (name?.trim()?.takeIf { it.isNotEmpty() }
            ?: username?.trim()?.takeIf { it.isNotEmpty() })
            ?.firstOrNull { it.isLetterOrDigit() }
            ?.uppercaseChar()
            ?.toString()
    }

    // Scales the initial with the avatar: a 48dp avatar gives a 19.2sp letter unless fontSize is
    // passed.
    val computedFontSize = fontSize ?: (size.value * 0.4f).sp
    // The icon fills about half the avatar: 48dp gives 24.96dp.
    val computedIconSize = size * 0.52f

    // Both handlers give a combined click and long click. onClick alone gives a plain click. A
    // long-click handler without onClick is not attached.
    val clickableModifier = when {
        onClick != null && onLongClick != null -> Modifier.combinedClickable(
            onLongClick = onLongClick,
            onClick = onClick
        )
        onClick != null -> Modifier.clickable(onClick = onClick)
        else -> Modifier
    }

    val testTagModifier = if (testTag != null) Modifier.testTag(testTag) else Modifier

    // Order matters: the ring border is drawn at the outer edge, padding then insets the content
    // inside it, and the second clip reshapes that inner area. Click handling and the test tag are
    // applied after this, so they attach to the inset area.
    Box(
        modifier = modifier
            .size(size)
            .clip(shape)
            .then(
                if (storyBorder != null) {
                    Modifier
                        .border(storyBorder, shape)
                        .padding(storyRingPadding)
                        .clip(shape)
                } else {
                    Modifier
                }
            )
            .then(clickableModifier)
            .then(testTagModifier),
        contentAlignment = Alignment.Center
    ) {
        // One fallback serves three cases: while loading, on load failure, and when there is no
        // usable URL. They always look the same.
        val fallbackContent = @Composable {
            Surface(
                modifier = Modifier.fillMaxSize(),
                shape = shape,
                color = fallbackBackgroundColor
            ) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    if (initialLetter != null) {
                        Text(
                            text = initialLetter,
                            color = fallbackTextColor,
                            fontSize = computedFontSize,
                            fontWeight = FontWeight.Bold
                        )
                    } else {
                        Icon(
                            imageVector = Icons.Default.Person,
                            contentDescription = contentDescription ?: "User Avatar",
                            modifier = Modifier.size(computedIconSize),
                            tint = fallbackIconColor
                        )
                    }
                }
            }
        }

        // A null or blank resolved URL skips the image request entirely.
        if (!resolvedUrl.isNullOrBlank()) {
            SubcomposeAsyncImage(
                model = ImageRequest.Builder(context)
                    .data(resolvedUrl)
                    .crossfade(true)
                    .build(),
                contentDescription = contentDescription ?: "${name ?: username ?: "User"}'s profile picture",
                modifier = Modifier
                    .fillMaxSize()
                    .clip(shape),
                loading = { fallbackContent() },
                error = { fallbackContent() },
                contentScale = ContentScale.Crop
            )
        } else {
            fallbackContent()
        }
    }
}
