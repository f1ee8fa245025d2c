/*
 * Holds the storage screen's composable lambdas as fields of one object. Each lambda is built
 * once, when the object initializes, and the same instance is passed on every recomposition. Icons
 * carry content descriptions for accessibility. The RowScope-typed fields match the content slot
 * of material3 buttons.
 */
package com.meltanex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meltanex.app.ui.theme.GooseAccent
import com.meltanex.app.ui.theme.GooseWhite

// Shared composable lambdas used by the storage screen.
// Named without "$": the Compose compiler itself emits ComposableSingletons$<file>Kt for the screen
// file beside it.
internal object ComposableSingletonsStorageScreenKt {
    /**
     * The 30.dp modifier overrides Icon's default size, and the white tint is fixed rather than
     * taken from the surrounding content color.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад",
            modifier = Modifier.size(30.dp),
            tint = GooseWhite)
    }

    /**
     * Both dialog button labels set their color explicitly: accent for the delete action and white
     * for cancel.
     */
    internal val deleteButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Удалить", color = GooseAccent)
    }

    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена", color = GooseWhite)
    }

    internal val deleteFileTitle: @Composable () -> Unit = {
        Text(text = "Удалить файл?", color = GooseWhite)
    }

    /**
     * There is no size modifier here, so Icon falls back to its default size, which is smaller
     * than the back icon's 30.dp.
     */
    internal val addFileIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Add, contentDescription = "Добавить файл",
            tint = GooseAccent)
    }

    internal val addFileButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Добавить файл", color = GooseAccent, fontSize = 16.sp)
    }

    internal val sendToChatIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.Reply, contentDescription = "Отправить в чат",
            tint = GooseAccent)
    }
}
