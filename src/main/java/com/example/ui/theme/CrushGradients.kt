package com.example.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Brushes are built once, on first access, and shared by all callers.
 */
object CrushGradients {
    /** Primary Crush Gradient: Pink -> Violet */
    val primary = Brush.horizontalGradient(
        colors = listOf(CrushPink, CrushViolet)
    )

    /**
     * Same stops as primary, but running top to bottom.
     */
    val vertical = Brush.verticalGradient(
        colors = listOf(CrushPink, CrushViolet)
    )

    /** Subtle Background Blush Gradient */
    val subtleBlush = Brush.verticalGradient(
        colors = listOf(CrushWarmBackground, CrushLavender, CrushWhite)
    )

    /** Dark Mode Background Gradient */
    val darkBackground = Brush.verticalGradient(
        colors = listOf(CrushBackgroundDark, Color(0xFF121217))
    )
}
