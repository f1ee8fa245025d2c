/*
 * Builds two Material 3 color schemes from the shared palette. It wraps content in MaterialTheme
 * with the scheme that matches the dark flag, plus the shared Typography.
 */
package com.meltanex.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Accent as primary, near-black background and grey cards as surface, with white for every on-role
 * listed here.
 */
private val DarkColorScheme = darkColorScheme(
    primary = GooseAccent,
    onPrimary = GooseWhite,
    secondary = GooseMutedText,
    onSecondary = GooseWhite,
    tertiary = GooseSecondaryText,
    onTertiary = GooseWhite,
    background = GooseBackground,
    onBackground = GooseWhite,
    surface = GooseCardBackground,
    onSurface = GooseWhite,
)

/**
 * Keeps the same primary, secondary and tertiary but uses a pale background and white surface. The
 * dark background color becomes the text on every role except primary.
 */
private val LightColorScheme = lightColorScheme(
    primary = GooseAccent,
    onPrimary = GooseWhite,
    secondary = GooseMutedText,
    onSecondary = GooseBackground,
    tertiary = GooseSecondaryText,
    onTertiary = GooseBackground,
    background = GooseFieldBackground,
    onBackground = GooseBackground,
    surface = GooseWhite,
    onSurface = GooseBackground,
)

@Composable
fun MeltaNexTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // The dark flag follows the system setting unless a caller passes it, and roles not set above
    // keep the library's defaults.
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
