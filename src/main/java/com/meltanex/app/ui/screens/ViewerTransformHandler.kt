/*
 * Applies pinch zoom and pan to the image, keeping scale between 1x and 4x and the pan inside the
 * bounds from clampViewerOffset. Any transform event cancels a pending dismiss by zeroing the
 * offset shared with ViewerDragHandler and cancelling its animation job.
 */
package com.meltanex.app.ui.screens

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.Job

class ViewerTransformHandler(
    private val dismissOffsetY: MutableState<Float>,
    private val animationJob: MutableState<Job?>,
    private val scale: MutableState<Float>,
    private val imageOffset: MutableState<Offset>,
    private val containerSize: MutableState<IntSize>,
    private val imageAspectRatio: MutableState<Float>,
    private val isHeaderVisible: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures { _, pan, zoom, _ ->
            if (dismissOffsetY.value != 0f) dismissOffsetY.value = 0f
            cancelViewerAnimation(animationJob)

            // Zoom multiplies the current scale: 3 × 1.5 clamps to 4, and 1.2 × 0.5 clamps to 1.
            val nextScale = (scale.value * zoom).coerceIn(1f, 4f)
            scale.value = nextScale
            // At 1x the image is recentred; when zoomed, the pan is added and then clamped using
            // container size and aspect ratio.
            imageOffset.value =
                if (nextScale <= 1f) {
                    Offset.Zero
                } else {
                    clampViewerOffset(
                        imageOffset.value + pan,
                        nextScale,
                        containerSize.value,
                        imageAspectRatio.value,
                    )
                }
            if (nextScale > 1.01f) isHeaderVisible.value = false
        }
    }
}
