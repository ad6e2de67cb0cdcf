/*
 * Lists the three theme choices, each with a display title.
 */
package com.example.ui.theme

enum class ThemeMode(val title: String) {
    LIGHT("Light"),
    DARK("Dark"),
    SYSTEM("System default")
}
