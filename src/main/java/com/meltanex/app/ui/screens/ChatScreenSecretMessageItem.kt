/*
 * Draws one secret message row in a lazy list. The row gets the animated highlight alpha only when
 * its id matches the highlighted id, and a spacer separates it from the next row.
 */
package com.meltanex.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.meltanex.app.data.model.SecretMessage

internal class ChatScreenSecretMessageItem(
    private val items: List<Any?>,
    private val highlightAlpha: Animatable<Float, *>,
    private val secretMessages: List<SecretMessage>,
    private val highlightedSecretMessageId: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The item at this index must be a SecretMessage, or the cast throws.
        val secretMessage = items[index] as SecretMessage
        val alpha = if (secretMessage.id == highlightedSecretMessageId.value) {
            highlightAlpha.value
        } else {
            0f
        }
        SecretMessageBubble(
            secretMessage,
            alpha,
        )
        // With three secret messages, indices 0 and 1 get a 10 dp spacer and index 2 gets none.
        if (index < secretMessages.lastIndex) {
            Spacer(modifier = Modifier.height(10.dp))
        }
    }
}
