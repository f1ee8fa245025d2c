/*
 * Holds the user profile screen's composable lambdas in one object, so each is created once and
 * reused across recompositions.
 */
package com.meltanex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.meltanex.app.ui.theme.GooseWhite

// Shared composable lambdas used by the user profile screen.
internal object ComposableSingletonsUserProfileScreenKt {
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад",
            modifier = Modifier.size(30.dp),
            tint = GooseWhite)
    }

    /**
     * Unlike the back icon, these two texts set no color, so they take whatever content color and
     * text style surround them.
     */
    internal val reportBackButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Назад")
    }

    internal val reportDescriptionLabel: @Composable () -> Unit = {
        Text(text = "Описание")
    }
}
