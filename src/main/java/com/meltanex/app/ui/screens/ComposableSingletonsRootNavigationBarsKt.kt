package com.meltanex.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.meltanex.app.ui.theme.GooseWhite

// Named without "$": the Compose compiler itself emits ComposableSingletons$<file>Kt for the screen
// file beside it.
internal object ComposableSingletonsRootNavigationBarsKt {
    /**
     * This icon is tinted GooseWhite, while the search screen's search icon uses
     * GooseSecondaryText.
     */
    internal val searchIcon : @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = "Поиск",
            tint = GooseWhite,
        );
    }

}
