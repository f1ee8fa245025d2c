/*
 * Defines the app's fixed ARGB palette as Compose colors, which the theme maps onto Material dark
 * and light color schemes.
 */
package com.meltanex.app.ui.theme

import androidx.compose.ui.graphics.Color

// Colori
val GooseWhite = Color(0xFFFFFFFF)
val GooseFieldBackground = Color(0xFFFAFAFA)
val GooseBackground = Color(0xFF141415)
val GooseAccent = Color(0xFFF1A120)
val GooseTopBar = Color(0xFF171818)
val GooseCardBackground = Color(0xFF343437)
val GooseMutedText = Color(0xFF85858C)
val GooseSecondaryText = Color(0xFF5F6368)
