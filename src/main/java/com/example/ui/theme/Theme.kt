/*
 * Builds the app's Material 3 theme by turning the palette constants into two fixed color schemes.
 * A composable wrapper then picks one of them, or a wallpaper-derived dynamic scheme, and passes
 * it to MaterialTheme, whose content reads its colors from it.
 */
package com.example.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Any color role not set here keeps the value that darkColorScheme gives it by default.
 */
private val DarkColorScheme = darkColorScheme(
    primary = ForestGreenDark,
    onPrimary = Color(0xFF003822),
    primaryContainer = Color(0xFF065134),
    onPrimaryContainer = Color(0xFFA3F2C3),
    secondary = TerracottaDark,
    onSecondary = Color(0xFF5E1B00),
    secondaryContainer = Color(0xFF833211),
    onSecondaryContainer = Color(0xFFFFDBCF),
    tertiary = GoldenAmberDark,
    onTertiary = Color(0xFF412D00),
    background = BackgroundDark,
    onBackground = OnBackgroundDark,
    surface = SurfaceDark,
    onSurface = OnSurfaceDark,
    surfaceVariant = SurfaceVariantDark,
    onSurfaceVariant = Color(0xFFC7CEC4)
)

private val LightColorScheme = lightColorScheme(
    primary = ForestGreenLight,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFA5F4C5),
    onPrimaryContainer = Color(0xFF002113),
    secondary = TerracottaLight,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFFFDBCF),
    onSecondaryContainer = Color(0xFF380D00),
    tertiary = GoldenAmberLight,
    onTertiary = Color.White,
    background = BackgroundLight,
    onBackground = OnBackgroundLight,
    surface = SurfaceLight,
    onSurface = OnSurfaceLight,
    surfaceVariant = SurfaceVariantLight,
    onSurfaceVariant = Color(0xFF4A524A)
)

/**
 * darkTheme follows the system setting unless the caller forces a mode, and dynamicColor is off by
 * default so the fixed palette is used.
 */
@Composable
fun MyApplicationTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    // Dynamic color is available on Android 12+
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // Dynamic color wins only when it is requested and the device runs API 31 (S) or newer.
    // Otherwise darkTheme picks the fixed scheme, so dynamicColor true on API 30 in dark mode
    // still gets DarkColorScheme.
    val colorScheme = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            // The context is read here, inside composition, because the dynamic schemes are built
            // from the system colors it exposes.
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }

        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = typography,
        content = content
    )
}
