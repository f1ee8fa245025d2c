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
    internal val `lambda$144029311` : @Composable () -> Unit = {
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
    internal val `lambda$649965896` : @Composable RowScope.() -> Unit = {
        Text(
            text = "Закрыть",
            color = GooseWhite,
        );
    }

    internal val `lambda$2078380897` : @Composable () -> Unit = {
        Text(
            text = "Отображение в поиске",
            color = GooseWhite,
        );
    }

}
