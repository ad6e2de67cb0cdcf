/*
 * Gives palette colors lower-case top-level names. Each alias holds the same Color value as its
 * capitalized counterpart, read once when the file's properties are first used.
 */
package com.example.ui.theme

// Lower-case names the screens import for the palette in Color.kt. They live in their own file
// because on the JVM crushPink and CrushPink would both get the getter getCrushPink.
val crushPink = CrushPink
val crushViolet = CrushViolet
val crushDark = CrushDark
val crushLavender = CrushLavender
val crushWhite = CrushWhite
val crushSurfaceLight = CrushSurfaceLight
val crushTextSecondaryLight = CrushTextSecondaryLight
val crushErrorColor = CrushErrorColor
val crushSuccessColor = CrushSuccessColor
