package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// --- CRUSH Palette ---

// Brand Colors
val CrushPink = Color(0xFFFF3D73)
/**
 * Each value is 0xAARRGGBB; the leading FF keeps every color fully opaque.
 */
val CrushPinkLight = Color(0xFFFF7096)
val CrushViolet = Color(0xFF9B55FF)
val CrushVioletLight = Color(0xFFB985FF)
val CrushDark = Color(0xFF18181B)
val CrushWarmBackground = Color(0xFFFFF1F6)
val CrushLavender = Color(0xFFF4EDFF)
val CrushWhite = Color(0xFFFFFFFF)

// Dark Theme Colors
val CrushBackgroundDark = Color(0xFF0D0D11) // Deep dark neutral with a soft tint
/**
 * These dark colors feed CrushDarkColorScheme in Theme.kt, so renaming one breaks that scheme.
 */
val CrushSurfaceDark = Color(0xFF16161B)    // Surface elements like top bar, bottom nav
val CrushSurfaceVariantDark = Color(0xFF202027) // Chips, secondary surface
val CrushDarkCard = Color(0xFF1A1A22)       // Dark mode cards
val CrushCardBorderDark = Color(0xFF282832) // Dark mode card borders
val CrushTextPrimaryDark = Color(0xFFF8F8FA)
val CrushTextSecondaryDark = Color(0xFFA0A0AB)
val CrushBorderSubtleDark = Color(0xFF2E2E38)

// Light Theme Colors
val CrushBackgroundLight = Color(0xFFFAFAFC) // Cool neutral
val CrushSurfaceLight = Color(0xFFFFFFFF)
val CrushSurfaceVariantLight = Color(0xFFF3F3F6) // Soft grey
val CrushLightCard = Color(0xFFFFFFFF)
val CrushCardBorder = Color(0xFFEFE8F0)      // Soft lavender/grey border
val CrushTextPrimaryLight = Color(0xFF16161A)
val CrushTextSecondaryLight = Color(0xFF6E6875)
val CrushBorderSubtle = Color(0xFFE8DEEC)

// Common Status Colors
val CrushErrorColor = Color(0xFFE53935) // Red
/**
 * Neither color scheme maps this color, so it is reachable only by direct reference.
 */
val CrushSuccessColor = Color(0xFF00C853) // Green

// Other names the profile screens use for the palette above
val TextPrimary = CrushTextPrimaryLight
val AttraSecondarySoft = CrushLavender
val AttraBackground = CrushBackgroundLight
val AttraBackgroundSecondary = CrushSurfaceVariantLight
val CrushLaunchBackground = CrushWarmBackground
val CrushLaunchBackgroundAlt = CrushLavender
val CrushCharcoal = CrushDark
val CrushDarkBg = CrushBackgroundDark
val CrushBlack = Color.Black
