/*
 * Shared Compose building blocks for the app's screens: a bordered card, loading and error states,
 * a user avatar, two button styles, and plain and password text fields, all using the theme's pink
 * accent and error colors. Several parameters come in pairs where the second defaults to the first
 * (text/message, enabled/isEnabled, imageUrl/photoUrl), and only the second one is read in the
 * body. CrushError reuses CrushOutlinedButton for its retry action, and CrushPasswordField wraps
 * CrushTextField, adding only a visibility flag and an eye button. The avatar passes its photo URL
 * through MediaUrlResolver and shows the same letter-or-icon fallback while loading, on error and
 * when no usable URL remains.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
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
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import com.example.core.api.MediaUrlResolver
import com.example.ui.theme.CrushGradients
import com.example.ui.theme.crushErrorColor
import com.example.ui.theme.crushPink
import com.example.ui.theme.crushWhite

/**
 * Rounded, bordered surface that fills the available width. Only shadowRadius reaches the Surface,
 * and it defaults to elevation, so a caller who sets both gets shadowRadius. For example,
 * elevation = 4.dp alone gives a 4dp shadow, and elevation = 4.dp with shadowRadius = 0.dp gives
 * none.
 */
@Composable
fun CrushCard(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 24.dp,
    backgroundColor: Color = MaterialTheme.colorScheme.surface,
    borderColor: Color = MaterialTheme.colorScheme.outlineVariant,
    padding: Dp = 20.dp,
    elevation: Dp = 2.dp,
    shadowRadius: Dp = elevation,
    content: @Composable BoxScope.() -> Unit
) {
    // The clip and the Surface shape use the same radius, so the content, the fill and the 1dp
    // border all share the same rounded corners.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(cornerRadius)),
        shape = RoundedCornerShape(cornerRadius),
        color = backgroundColor,
        border = BorderStroke(1.dp, borderColor),
        shadowElevation = shadowRadius
    ) {
        // Content gets a `padding` inset from the card edge, 20dp unless the caller sets it.
        Box(modifier = Modifier.padding(padding)) {
            content()
        }
    }
}

/**
 * Spinner with an optional caption. Only message is drawn, and text only supplies its default. So
 * text = null hides the caption unless a message is given, while message = null hides it whatever
 * text is.
 */
@Composable
fun CrushLoading(
    modifier: Modifier = Modifier,
    text: String? = "Connecting to CRUSH...",
    message: String? = text
) {
    // The Column does not size itself, so the caller's modifier sets its width and position. The
    // fixed test tag lets UI tests find the loading state.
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
        
        // The spacer sits inside the same check, so a missing caption leaves no 16dp gap under the
        // spinner.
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

/**
 * Error banner with an icon, a message, and optional retry and dismiss actions. The text shown is
 * error, which defaults to message, and both default to empty. A call with no text therefore draws
 * the icon beside an empty line.
 */
@Composable
fun CrushError(
    message: String = "",
    modifier: Modifier = Modifier,
    onRetry: (() -> Unit)? = null,
    icon: ImageVector = Icons.Default.ErrorOutline,
    error: String = message,
    onDismiss: (() -> Unit)? = null
) {
    // Padding comes after the border, so the 16dp inset is inside the outline. The tinted
    // background is clipped to the same 20dp corners the border uses.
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
            // weight(1f) gives the text whatever row width is left after the icon. Long messages
            // wrap, and the dismiss button keeps its place at the end.
            Text(
                text = error,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium.copy(
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Medium
                )
            )
            // A close button appears only when a dismiss callback is given.
            if (onDismiss != null) {
                IconButton(onClick = onDismiss, modifier = Modifier.size(32.dp)) {
                    Icon(Icons.Default.Close, contentDescription = "Dismiss", tint = crushErrorColor)
                }
            }
        }
        if (onRetry != null) {
            Spacer(modifier = Modifier.height(12.dp))
            // Uses the shared outlined button at half the banner width and 44dp high, instead of
            // that button's default 52dp.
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
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CrushUserAvatar(
    imageUrl: String? = null,
    photoUrl: String? = imageUrl,
    modifier: Modifier = Modifier,
    displayName: String? = null,
    name: String? = displayName,
    username: String? = null,
    size: Dp = 48.dp,
    border: BorderStroke? = null,
    borderGap: Dp = 3.dp,
    elevation: Dp = 0.dp,
    shape: Shape = CircleShape,
    fallbackBackgroundColor: Color = MaterialTheme.colorScheme.surfaceVariant,
    fallbackTextColor: Color = crushPink,
    fallbackIconColor: Color = crushPink,
    initialsFontSize: TextUnit? = null,
    fontSize: TextUnit? = initialsFontSize,
    contentDescription: String? = null,
    contentTestTag: String? = null,
    onAvatarClick: (() -> Unit)? = null,
    onClick: (() -> Unit)? = onAvatarClick,
    onPhotoClick: (() -> Unit)? = null
) {
    // The context is read here because the Coil ImageRequest builder below needs it.
    val context = LocalContext.current
    // Only this resolved value decides whether an image is requested. The raw photoUrl is not
    // checked again.
    val resolvedUrl = MediaUrlResolver.resolve(photoUrl)

    // Trims the name and falls back to username only when the name is null or blank. It then takes
    // the first letter or digit and uppercases it. For example, "  @ana " gives "A", and name ""
    // with username "bob" gives "B". A name of "!!!" gives null even when a username exists, so
    // the Person icon appears. The value is recomputed only when name or username changes.
    val initialLetter = remember(name, username) {
        (name?.trim()?.takeIf { it.isNotEmpty() }
            ?: username?.trim()?.takeIf { it.isNotEmpty() })
            ?.firstOrNull { it.isLetterOrDigit() }
            ?.uppercaseChar()
            ?.toString()
    }

    // A 48dp avatar gets 19.2sp text and an icon of about 25dp. The text is in sp, so it follows
    // the user's font scale while the avatar box does not.
    val computedFontSize = fontSize ?: (size.value * 0.4f).sp
    val computedIconSize = size * 0.52f

    // Both handlers give a combined click and a long click that opens the photo. onClick alone
    // gives a plain click. A photo handler without onClick is not attached.
    val clickableModifier = when {
        // With both handlers, a tap calls onClick and a long press calls onPhotoClick.
        onClick != null && onPhotoClick != null -> Modifier.combinedClickable(
            onLongClick = onPhotoClick,
            onClick = onClick
        )
        onClick != null -> Modifier.clickable(onClick = onClick)
        else -> Modifier
    }

    // The tag goes on the outer Box, so tests find the avatar as a whole, whether it shows an
    // image or the fallback.
    val testTagModifier = if (contentTestTag != null) Modifier.testTag(contentTestTag) else Modifier

    // The order matters: the shadow and the first clip use the full size, and the border is drawn
    // on that edge. The padding then shrinks the inner area by borderGap, and the second clip
    // rounds it. With size 48dp and a 3dp gap, the image fills a 42dp shape inside the ring.
    // Clickable comes after that padding, so when a border is set, only the inner area responds to
    // taps.
    Box(
        modifier = modifier
            .size(size)
            .shadow(elevation, shape)
            .clip(shape)
            .then(
                if (border != null) {
                    Modifier
                        .border(border, shape)
                        .padding(borderGap)
                        .clip(shape)
                } else {
                    Modifier
                }
            )
            .then(clickableModifier)
            .then(testTagModifier),
        contentAlignment = Alignment.Center
    ) {
        // One lambda serves three cases: no usable URL, the image still loading, and a failed
        // load. The placeholder therefore looks the same in all of them.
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
                    // The initial letter takes priority over the icon. contentDescription is
                    // applied only to the icon, so the letter is announced by its text alone.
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

        // A null, empty or whitespace-only URL skips the network request and shows the fallback
        // right away.
        if (!resolvedUrl.isNullOrBlank()) {
            // Crop scales the image to cover the whole shape, and crossfade fades it in over the
            // fallback once it loads.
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

/**
 * Main call-to-action button: the pink-to-violet gradient, a solid fill when customColor is given,
 * or a soft tint of that color when isPrimary is false. While loading it shows a spinner in place
 * of the label and ignores taps.
 */
@Composable
fun CrushButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isEnabled: Boolean = enabled,
    loading: Boolean = false,
    isLoading: Boolean = loading,
    icon: ImageVector? = null,
    isPrimary: Boolean = true,
    customColor: Color? = null,
    testTag: String? = null,
    tag: String? = testTag,
    textTestTag: String? = tag
) {
    // The label, the icon and the spinner all share one content color, and the fill is chosen
    // separately below.
    val shape = RoundedCornerShape(28.dp)
    // isPrimary = false is checked first, so a customColor then becomes a 12% tint and never a
    // solid fill. A solid customColor needs isPrimary = true. With neither set, the theme gradient
    // is used.
    val fill = when {
        !isPrimary -> SolidColor((customColor ?: crushPink).copy(alpha = 0.12f))
        customColor != null -> SolidColor(customColor)
        else -> CrushGradients.primary
    }
    // Primary buttons always use white content, even over a customColor. Non-primary buttons use
    // customColor, or pink when it is null.
    val contentColor = if (isPrimary) crushWhite else customColor ?: crushPink

    // Disabling fades only the background, to half alpha, and the label stays fully opaque.
    // Loading blocks taps but does not fade anything. The test tag used is textTestTag, which
    // defaults through tag to testTag and is placed on the whole button.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(52.dp)
            .clip(shape)
            .background(fill, alpha = if (isEnabled) 1f else 0.5f)
            .clickable(enabled = isEnabled && !isLoading, role = Role.Button, onClick = onClick)
            .then(if (textTestTag != null) Modifier.testTag(textTestTag) else Modifier),
        contentAlignment = Alignment.Center
    ) {
        // The spinner replaces the row, and the Box height is fixed at 52dp, so the button does
        // not change size while loading.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = contentColor,
                strokeWidth = 2.5.dp
            )
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (icon != null) {
                    Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = contentColor)
                    Spacer(modifier = Modifier.width(8.dp))
                }
                Text(
                    text = text,
                    color = contentColor,
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                )
            }
        }
    }
}

/**
 * Secondary button: a pink outline and label on a clear background.
 */
@Composable
fun CrushOutlinedButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    height: Dp = 52.dp,
    borderColor: Color = crushPink,
    contentColor: Color = crushPink,
    icon: ImageVector? = null,
    testTag: String? = null
) {
    // The caller's modifier comes before fillMaxWidth, so a narrower width set by the caller wins.
    // That is how CrushError's fillMaxWidth(0.5f) gives a half-width button.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
        enabled = enabled,
        shape = RoundedCornerShape(28.dp),
        border = BorderStroke(1.5.dp, if (enabled) borderColor else borderColor.copy(alpha = 0.4f)),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = contentColor)
    ) {
        // The optional icon sits before the label with an 8dp gap. It has no description of its
        // own, so only the label text describes the button.
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(modifier = Modifier.width(8.dp))
        }
        Text(text = text, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Single-line outlined text field with an optional leading icon; a non-null error turns the field
 * red and shows the message under it.
 */
@Composable
fun CrushTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    leadingIcon: ImageVector? = null,
    error: String? = null,
    enabled: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    testTag: String? = null,
    textTestTag: String? = testTag,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailingIcon: (@Composable () -> Unit)? = null
) {
    // Label, placeholder and leading icon become slot lambdas only when they are non-null, so null
    // leaves the slot empty. Any non-null error, even an empty string, turns the field red and
    // adds a supporting line, which is blank when the error is empty.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .then(if (textTestTag != null) Modifier.testTag(textTestTag) else Modifier),
        enabled = enabled,
        label = label?.let { { Text(it) } },
        placeholder = placeholder?.let { { Text(it) } },
        leadingIcon = leadingIcon?.let { { Icon(it, contentDescription = null) } },
        trailingIcon = trailingIcon,
        isError = error != null,
        supportingText = error?.let { { Text(it, color = crushErrorColor) } },
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = true,
        shape = RoundedCornerShape(16.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = crushPink,
            focusedLabelColor = crushPink,
            focusedLeadingIconColor = crushPink,
            cursorColor = crushPink
        )
    )
}

/**
 * CrushTextField that hides its text, with an eye button to show or hide it again.
 */
@Composable
fun CrushPasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    leadingIcon: ImageVector? = null,
    error: String? = null,
    enabled: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    testTag: String? = null,
    textTestTag: String? = testTag
) {
    // rememberSaveable keeps the show/hide choice when the activity is recreated, for example on
    // rotation. The field starts hidden.
    var visible by rememberSaveable { mutableStateOf(false) }
    // This field's testTag only supplies the default for textTestTag, and only textTestTag is
    // passed on to the inner field.
    CrushTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = label,
        placeholder = placeholder,
        leadingIcon = leadingIcon,
        error = error,
        enabled = enabled,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        textTestTag = textTestTag,
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = {
            IconButton(onClick = { visible = !visible }) {
                // The icon shows the action a tap will take: the crossed-out eye appears while the
                // text is visible, and the open eye while it is hidden.
                Icon(
                    imageVector = if (visible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                    contentDescription = if (visible) "Hide password" else "Show password"
                )
            }
        }
    )
}
