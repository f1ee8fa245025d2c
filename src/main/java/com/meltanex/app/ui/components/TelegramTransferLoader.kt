package com.meltanex.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import com.meltanex.app.ui.theme.GooseAccent
import com.meltanex.app.ui.theme.GooseWhite

/**
 * A running transfer: a ring filling with [progress] (0..1; spinning while nothing is known yet)
 * around a cross that cancels it.
 */
@Composable
fun TelegramTransferLoader(
    progress: Float,
    size: Dp,
    strokeWidth: Dp,
    onCancel: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .clickable(onClick = onCancel),
        contentAlignment = Alignment.Center,
    ) {
        if (progress > 0f) {
            CircularProgressIndicator(progress = { progress.coerceIn(0f, 1f) }, modifier = Modifier.size(size), color = GooseAccent, strokeWidth = strokeWidth)
        } else {
            CircularProgressIndicator(modifier = Modifier.size(size), color = GooseAccent, strokeWidth = strokeWidth)
        }
        Icon(Icons.Default.Close, contentDescription = "Отменить", tint = GooseWhite, modifier = Modifier.size(size * 0.5f))
    }
}
