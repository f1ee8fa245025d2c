/*
 * Holds the back arrow and the "loading more" footer for a relationship list screen. The footer is
 * typed as a LazyItemScope extension, so it can be passed straight as the content of a lazy list
 * item while the next page loads.
 */
package com.meltanex.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.meltanex.app.ui.theme.GooseAccent
import com.meltanex.app.ui.theme.GooseWhite

/**
 * Objects are created once, so these lambdas are shared by every use and capture no state.
 */
internal object ComposableSingletonsRelationshipListScreenKt {
    /**
     * Same white 30dp back arrow used by the other screens' singletons.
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
     * Footer height is the 24dp spinner plus 12dp padding above and below, so 48dp in all,
     * spanning the full list width.
     */
    internal val loadingMoreItem : @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 12.dp),
            contentAlignment = Alignment.Center
        ) {
            // No progress value is given, so the spinner spins without end.
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = GooseAccent,
                strokeWidth = 2.dp
            );
        };
    }

}
