package com.example.ui.theme

import androidx.compose.material3.Typography

// Material 3's default type scale; the palette in Color.kt carries the app's look
val typography = Typography()
