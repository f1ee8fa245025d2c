/*
 * Handles taps on the fullscreen image viewer by reading and writing the zoom, pan, dismiss-offset
 * and header-visibility states it is built with. A double tap either animates back to scale 1 at
 * offset zero or zooms to 2.5x, and a single tap either toggles the header or animates a leftover
 * dismiss offset back to zero. Animations run through launchViewerAnimation with the given
 * coroutine scope and job state.
 */
package com.meltanex.app.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class FullscreenImageGestureHandler(
    private val scaleState: MutableState<Float>,
    private val offsetState: MutableState<Offset>,
    private val containerSizeState: MutableState<IntSize>,
    private val imageAspectRatioState: MutableState<Float>,
    private val dismissOffsetYState: MutableState<Float>,
    private val isHeaderVisibleState: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val animationJobState: MutableState<Job?>
) {
    /**
     * Suspends in detectTapGestures, so it must be called from a pointer input scope.
     */
    suspend operator fun invoke(scope: PointerInputScope) {
        scope.detectTapGestures(
            onDoubleTap = { tapOffset ->
                launchViewerAnimation(coroutineScope, animationJobState) {
                    // Scales up to 1.01 count as unzoomed: at 1.005 a double tap zooms in, while
                    // at 1.2 it resets to 1x.
                    if (scaleState.value > 1.01f) {
                        animateViewerTransform(
                            fromScale = scaleState.value,
                            fromOffset = offsetState.value,
                            targetScale = 1f,
                            targetOffset = Offset.Zero
                        ) { nextScale, nextOffset ->
                            scaleState.value = nextScale
                            offsetState.value = nextOffset
                        }
                    } else {
                        val targetScale = 2.5f
                        // The target offset depends on the tap point, current transform, container
                        // size and image aspect ratio.
                        val targetOffset = calculateDoubleTapZoomOffset(
                            tapOffset = tapOffset,
                            currentScale = scaleState.value,
                            currentOffset = offsetState.value,
                            targetScale = targetScale,
                            containerSize = containerSizeState.value,
                            imageAspectRatio = imageAspectRatioState.value
                        )
                        // Any dismiss drag is zeroed before zooming, so the zoomed image starts
                        // with no vertical dismiss shift.
                        dismissOffsetYState.value = 0f
                        animateViewerTransform(
                            fromScale = scaleState.value,
                            fromOffset = offsetState.value,
                            targetScale = targetScale,
                            targetOffset = targetOffset
                        ) { nextScale, nextOffset ->
                            scaleState.value = nextScale
                            offsetState.value = nextOffset
                        }
                        // The header is hidden only on this zoom-in branch; zooming out leaves its
                        // visibility unchanged.
                        isHeaderVisibleState.value = false
                    }
                }
            },
            onTap = {
                if (dismissOffsetYState.value == 0f) {
                    // Only an exact 0f dismiss offset counts as at rest, and then a tap just flips
                    // header visibility.
                    isHeaderVisibleState.value = !isHeaderVisibleState.value
                } else {
                    // Otherwise the tap animates the dismiss offset back, e.g. from 120f down to
                    // 0f, leaving the header as it is.
                    launchViewerAnimation(coroutineScope, animationJobState) {
                        animateViewerDismissOffset(
                            fromOffsetY = dismissOffsetYState.value,
                            targetOffsetY = 0f
                        ) { nextOffsetY ->
                            dismissOffsetYState.value = nextOffsetY
                        }
                    }
                }
            }
        )
    }
}
