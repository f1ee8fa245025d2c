/*
 * Describes one bottom navigation tab by its route, text label and vector icon.
 */
package com.meltanex.app.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

data class GooseBottomTab(
    val route: String,
    val label: String,
    val icon: ImageVector
)
