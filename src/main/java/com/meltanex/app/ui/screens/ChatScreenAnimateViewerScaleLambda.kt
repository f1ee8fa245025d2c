/*
 * Zoom counterpart of the offset animation: suspends while scaleAnim springs to targetScale, and
 * reports scale and offset to onUpdate each frame.
 */
package com.meltanex.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.ui.geometry.Offset

internal suspend fun animateViewerScale(
    scaleAnim: Animatable<Float, AnimationVector1D>,
    targetScale: Float,
    onUpdate: (Float, Offset) -> Unit,
    offsetAnim: Animatable<Offset, AnimationVector2D>
) {
    // Uses the same no-bounce spring and stiffness as animateViewerOffset, so zoom and pan run
    // with matching motion.
    scaleAnim.animateTo(targetScale, spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = 400f)) {
        onUpdate(scaleAnim.value, offsetAnim.value)
    }
}
