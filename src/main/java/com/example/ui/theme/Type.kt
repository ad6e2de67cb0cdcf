package com.example.ui.theme

import androidx.compose.material3.Typography

// Material 3's default text styles; screens override weight, size and color where they need to.
val Typography = Typography()
