package com.meltanex.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.meltanex.app.ui.theme.GooseWhite

// Shared composable lambdas used by the storage share screen.
// Named without "$": the Compose compiler itself emits ComposableSingletons$<file>Kt for the screen
// file beside it.
internal object ComposableSingletonsStorageShareScreenKt {
    /**
     * This is the same back icon as on the other screens: 30.dp, white, and labelled for screen
     * readers. This object keeps its own instance.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад",
            modifier = Modifier.size(30.dp),
            tint = GooseWhite)
    }
}
