/*
 * Paired light and dark color constants for the accents, backgrounds, surfaces and the text drawn
 * on them, which Theme.kt plugs into its Material 3 color schemes.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// Primary palette — soft forest green with warm cream
val ForestGreenLight = Color(0xFF265842)
/**
 * The light and dark schemes each read their own twin, so a hue change usually means editing both
 * values.
 */
val ForestGreenDark  = Color(0xFF86D5A8)
val TerracottaLight  = Color(0xFFB45832)
val TerracottaDark   = Color(0xFFFFB598)
val GoldenAmberLight = Color(0xFF7B5800)
val GoldenAmberDark  = Color(0xFFF7BD48)
val SageGreenLight   = Color(0xFF4D654E)
val SageGreenDark    = Color(0xFFAFCFAA)

// Background, Surface
val BackgroundLight  = Color(0xFFFBF8F3)  // warm parchment
val SurfaceLight     = Color(0xFFFFFFFF)
val SurfaceVariantLight = Color(0xFFECE5DB)
val OnBackgroundLight = Color(0xFF1B1C1A)
val OnSurfaceLight   = Color(0xFF1B1C1A)

/**
 * In both modes OnBackground and OnSurface share one value.
 */
val BackgroundDark   = Color(0xFF121A15)
val SurfaceDark      = Color(0xFF19221C)
val SurfaceVariantDark = Color(0xFF2E3B32)
val OnBackgroundDark = Color(0xFFE2E3DF)
val OnSurfaceDark    = Color(0xFFE2E3DF)
