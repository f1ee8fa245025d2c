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

/**
 * These are fixed, capture-free composables, each created once and shared by every use.
 */
// Named without "$": the Compose compiler itself emits ComposableSingletons$<file>Kt for the screen
// file beside it.
internal object ComposableSingletonsProfileScreenKt {
    internal val backIcon : @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Назад",
            modifier = Modifier.size(30.dp),
            tint = GooseWhite,
        );
    }

    /**
     * The RowScope receiver lets this be passed where Row-scoped content is expected, such as a
     * button's content slot.
     */
    internal val closeButtonText : @Composable RowScope.() -> Unit = {
        Text(
            text = "Закрыть",
            color = GooseWhite,
        );
    }

    internal val searchVisibilityTitle : @Composable () -> Unit = {
        Text(
            text = "Отображение в поиске",
            color = GooseWhite,
        );
    }

}
