/*
 * Holds the fixed pieces of a message search screen's top bar: a back arrow, the search field's
 * placeholder text, and its leading search and trailing clear icons. Each piece is a lambda stored
 * in a val of an object, so it is built once and the same instance is passed on every
 * recomposition.
 */
package com.meltanex.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.meltanex.app.ui.theme.GooseSecondaryText
import com.meltanex.app.ui.theme.GooseWhite

internal object ComposableSingletonsMessageSearchScreenKt {
    /**
     * White 30dp back arrow. It only draws the icon, so the caller must wrap it in something
     * clickable.
     */
    internal val backIcon : @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Назад",
            modifier = Modifier.size(30.dp),
            tint = GooseWhite,
        );
    }

    /**
     * Placeholder is in the secondary text colour, so it reads as a hint and not as typed text.
     */
    internal val searchPlaceholder : @Composable () -> Unit = {
        Text(
            text = "Поиск по сообщениям",
            color = GooseSecondaryText,
        );
    }

    /**
     * Has no modifier, so it keeps the Icon default size, smaller than the 30dp back arrow.
     */
    internal val searchIcon : @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = "Поиск",
            tint = GooseSecondaryText,
        );
    }

    /**
     * Clear icon drawn only. The caller decides when it appears and what clicking it does.
     */
    internal val clearQueryIcon : @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Очистить",
            tint = GooseSecondaryText,
        );
    }

}
