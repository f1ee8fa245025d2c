/*
 * Suspends while the viewer offset springs to its target without overshoot, and passes the current
 * scale and offset to onUpdate on each animation frame.
 */
package com.meltanex.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.ui.geometry.Offset

internal suspend fun animateViewerOffset(
    offsetAnim: Animatable<Offset, AnimationVector2D>,
    targetOffset: Offset,
    onUpdate: (Float, Offset) -> Unit,
    scaleAnim: Animatable<Float, AnimationVector1D>
) {
    offsetAnim.animateTo(targetOffset, spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = 400f)) {
        // Reads scaleAnim too, so the caller gets the full scale-and-offset pair on each frame
        // even though only the offset moves.
        onUpdate(scaleAnim.value, offsetAnim.value)
    }
}
