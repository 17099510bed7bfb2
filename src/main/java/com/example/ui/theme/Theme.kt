/*
 * Builds the app's Material 3 theme from the web palette. Two fixed schemes are defined here, and
 * MyApplicationTheme picks one by its dark flag, or a scheme derived from the system when
 * dynamicColor is set on Android 12 or later. It then wraps content in MaterialTheme with the
 * shared Typography.
 */
package com.example.ui.theme

import android.os.Build
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Secondary, tertiary and error containers are not set here, so they fall back to the
 * darkColorScheme defaults; secondary and error use literal colors rather than palette constants.
 */
private val DarkColorScheme = darkColorScheme(
    primary = WebDarkAccent,
    onPrimary = WebDarkOnAccent,
    primaryContainer = WebDarkAccentSoft,
    onPrimaryContainer = WebDarkAccentInk,
    secondary = Color(0xFFF5B350),
    onSecondary = WebDarkOnAccent,
    background = WebDarkBg,
    onBackground = WebDarkInk,
    surface = WebDarkSurface,
    onSurface = WebDarkInk,
    surfaceVariant = WebDarkSunk,
    onSurfaceVariant = WebDarkInk2,
    error = Color(0xFFFF8A80),
    outline = WebDarkLine,
    outlineVariant = WebDarkLine,
)

/**
 * Background uses WebSurface rather than WebBg, so background and surface render the same color.
 */
private val LightColorScheme = lightColorScheme(
    primary = WebAccent,
    onPrimary = Color.White,
    primaryContainer = WebAccentSoft,
    onPrimaryContainer = WebAccentInk,
    secondary = WebWarm,
    onSecondary = Color.White,
    secondaryContainer = WebWarmBg,
    onSecondaryContainer = WebWarm,
    tertiary = WebCold,
    tertiaryContainer = WebColdBg,
    background = WebSurface,
    onBackground = WebInk,
    surface = WebSurface,
    onSurface = WebInk,
    surfaceVariant = WebSunk,
    onSurfaceVariant = WebInk2,
    error = WebHot,
    errorContainer = WebHotBg,
    onErrorContainer = WebHot,
    outline = WebLine,
    outlineVariant = WebLine,
)

// Dynamic color defaults off; when enabled (Android 12+) it replaces the palettes above.
@Composable
fun MyApplicationTheme(
    darkTheme: Boolean = false,
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // Both conditions must hold; on older SDKs dynamicColor is ignored and the fixed schemes
        // apply.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            // The dynamic schemes read system colors through the current Context.
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
