/*
 * Picks one of two Material 3 color schemes and wraps the given content in MaterialTheme with it.
 * The mode comes from the caller's themeMode argument or, when that is null, from ThemeManager's
 * flow, so screens recompose when the stored mode changes. Only SYSTEM consults the darkTheme
 * flag. MyApplicationTheme always passes null and so always follows ThemeManager.
 */
package com.example.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

/**
 * Container colors are the light brand tints at 25% alpha, so on dark surfaces they show as faint
 * pink or violet washes, while their on-colors use the same tints fully opaque.
 */
private val CrushDarkColorScheme = darkColorScheme(
    primary = CrushPink,
    onPrimary = CrushWhite,
    primaryContainer = CrushPinkLight.copy(alpha = 0.25f),
    onPrimaryContainer = CrushPinkLight,
    
    secondary = CrushViolet,
    onSecondary = CrushWhite,
    secondaryContainer = CrushVioletLight.copy(alpha = 0.25f),
    onSecondaryContainer = CrushVioletLight,
    
    tertiary = CrushVioletLight,
    onTertiary = CrushWhite,
    
    background = CrushBackgroundDark,
    onBackground = CrushTextPrimaryDark,
    
    surface = CrushSurfaceDark,
    onSurface = CrushTextPrimaryDark,
    
    surfaceVariant = CrushSurfaceVariantDark,
    onSurfaceVariant = CrushTextSecondaryDark,
    
    error = CrushErrorColor,
    onError = CrushWhite,
    
    outline = CrushCardBorderDark,
    outlineVariant = CrushBorderSubtleDark
)

/**
 * Unlike the dark scheme, containers here are opaque pale backgrounds with the full brand colors
 * as content on them.
 */
private val CrushLightColorScheme = lightColorScheme(
    primary = CrushPink,
    onPrimary = CrushWhite,
    primaryContainer = CrushWarmBackground,
    onPrimaryContainer = CrushPink,
    
    secondary = CrushViolet,
    onSecondary = CrushWhite,
    secondaryContainer = CrushLavender,
    onSecondaryContainer = CrushViolet,
    
    tertiary = CrushVioletLight,
    onTertiary = CrushWhite,
    
    background = CrushBackgroundLight,
    onBackground = CrushTextPrimaryLight,
    
    surface = CrushSurfaceLight,
    onSurface = CrushTextPrimaryLight,
    
    surfaceVariant = CrushSurfaceVariantLight,
    onSurfaceVariant = CrushTextSecondaryLight,
    
    error = CrushErrorColor,
    onError = CrushWhite,
    
    outline = CrushCardBorder,
    outlineVariant = CrushBorderSubtle
)

@Composable
fun CrushTheme(
    themeMode: ThemeMode? = null,
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Collected unconditionally, but an explicit themeMode overrides it: themeMode = DARK renders
    // dark even while ThemeManager holds LIGHT.
    val activeMode by ThemeManager.themeMode.collectAsState()
    val resolvedMode = themeMode ?: activeMode
    
    // SYSTEM follows the caller's darkTheme flag, which defaults to the device setting.
    val isDark = when (resolvedMode) {
        ThemeMode.SYSTEM -> darkTheme
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    
    val colorScheme = if (isDark) CrushDarkColorScheme else CrushLightColorScheme

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}

// Delegates to CrushTheme with the mode taken from ThemeManager
@Composable
fun MyApplicationTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false, // Not used
    content: @Composable () -> Unit
) {
    CrushTheme(
        themeMode = null,
        darkTheme = darkTheme,
        content = content
    )
}
