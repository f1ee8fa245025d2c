/*
 * Turns vertical drags on an unzoomed image into a vertical dismiss offset, then on release either
 * animates that offset away and calls onDismiss or animates it back to zero. It shares scale,
 * animationJob and dismissOffsetY as MutableState with ViewerTransformHandler, which zeroes the
 * offset and cancels the job when a pinch or pan arrives. A scale up to 1.01 counts as unzoomed
 * here.
 */
package com.meltanex.app.ui.screens

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.math.abs

class ViewerDragHandler(
    private val scale: MutableState<Float>,
    private val animationJob: MutableState<Job?>,
    private val isHeaderVisible: MutableState<Boolean>,
    private val containerSize: MutableState<IntSize>,
    private val dismissOffsetY: MutableState<Float>,
    private val onDismiss: () -> Unit,
    private val animationScope: CoroutineScope,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectVerticalDragGestures(
            onDragStart = {
                if (scale.value <= 1.01f) {
                    // Stops any running offset animation before the finger takes over the offset,
                    // then hides the header.
                    cancelViewerAnimation(animationJob)
                    isHeaderVisible.value = false
                }
            },
            onVerticalDrag = { change, dragAmount ->
                if (scale.value <= 1.01f) {
                    val containerHeight = containerSize.value.height
                    // Caps the offset at 35% of the container height, e.g. ±350 for a 1000 px
                    // container; before the container is measured (height 0) there is no cap.
                    val maxDrag = if (containerHeight > 0) containerHeight * 0.35f else Float.MAX_VALUE
                    val next = (dismissOffsetY.value + dragAmount).coerceIn(-maxDrag, maxDrag)
                    dismissOffsetY.value = next
                    // Consuming marks this movement as handled for other pointer detectors in the
                    // chain.
                    change.consume()
                }
            },
            onDragEnd = {
                if (scale.value <= 1.01f) {
                    val containerHeight = containerSize.value.height
                    val threshold = containerHeight * 0.18f
                    // Dismissing needs 18% of the height, e.g. 180 of 1000; an unmeasured
                    // container falls back to a fixed 180.
                    val fallbackThreshold = if (threshold > 0f) threshold else 180f
                    val offset = dismissOffsetY.value

                    // Far enough: slide the image out and dismiss; otherwise snap back.
                    if (abs(offset) >= fallbackThreshold) {
                        launchViewerAnimation(animationScope, animationJob) {
                            val direction = if (dismissOffsetY.value < 0f) -1f else 1f
                            // Targets one full container height in the drag direction, e.g. -1000
                            // after an upward drag; with no height it moves 240 beyond the current
                            // offset.
                            val exitOffset = containerSize.value.height.takeIf { it > 0 }?.let {
                                it.toFloat() * direction
                            } ?: (dismissOffsetY.value + 240f * direction)
                            animateViewerDismissOffset(dismissOffsetY.value, exitOffset) {
                                dismissOffsetY.value = it
                            }
                            // Runs after animateViewerDismissOffset returns, inside the launched
                            // job.
                            onDismiss()
                        }
                    } else if (dismissOffsetY.value != 0f) {
                        launchViewerAnimation(animationScope, animationJob) {
                            animateViewerDismissOffset(dismissOffsetY.value, 0f) {
                                dismissOffsetY.value = it
                            }
                        }
                    }
                }
            },
            onDragCancel = {
                if (dismissOffsetY.value != 0f) {
                    // A cancelled drag never dismisses and springs back whatever the scale.
                    launchViewerAnimation(animationScope, animationJob) {
                        animateViewerDismissOffset(dismissOffsetY.value, 0f) {
                            dismissOffsetY.value = it
                        }
                    }
                }
            },
        )
    }
}
