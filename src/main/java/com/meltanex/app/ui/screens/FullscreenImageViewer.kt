/*
 * Shows a message image fullscreen and drives its zoom, pan and drag-to-dismiss.
 * rememberMessageImage decodes the image in the background. The viewer keeps scale, offset,
 * dismiss offset, container size and header visibility in state objects that the gesture handlers
 * and the image's graphics layer share. launchViewerAnimation keeps only the latest animation job,
 * and the offset helpers measure from the container centre, which matches the centre transform
 * origin of graphicsLayer.
 */
package com.meltanex.app.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import java.io.File
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The image of a message: a file path, a content or file Uri, or a data URI, decoded off the main thread. */
@Composable
internal fun rememberMessageImage(model: Any?): ImageBitmap? {
    val context = LocalContext.current
    // Keyed on model, so a new model restarts decoding; the result stays null until a decode
    // finishes.
    val image by produceState<ImageBitmap?>(null, model) {
        value = withContext(Dispatchers.IO) {
            // Any exception while decoding, such as malformed Base64 or a Uri that can't be
            // opened, turns into a null image instead of a crash.
            runCatching {
                // For a String only the text after the first comma is decoded, so
                // data:image/png;base64,<payload> yields <payload>; with no comma the whole string
                // is decoded. use closes the Uri stream after decoding.
                val bitmap: Bitmap? = when (model) {
                    is File -> BitmapFactory.decodeFile(model.path)
                    is Uri -> context.contentResolver.openInputStream(model)?.use(BitmapFactory::decodeStream)
                    is String -> Base64.decode(model.substringAfter(","), Base64.DEFAULT)
                        .let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                    else -> null
                }
                bitmap?.asImageBitmap()
            }.getOrNull()
        }
    }
    return image
}

/** The fullscreen viewer: pinch and double-tap zoom, pan, drag down or up to close. */
@Composable
internal fun FullscreenImageViewer(state: FullscreenImageState, onDismiss: () -> Unit) {
    val image = rememberMessageImage(state.imageModel)
    val scale = remember { mutableStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    val containerSize = remember { mutableStateOf(IntSize.Zero) }
    // Width over height of the decoded image, e.g. 4000 by 3000 gives 1.333; 1 while no image is
    // decoded.
    val aspectRatio = remember(image) { mutableStateOf(image?.let { it.width.toFloat() / it.height } ?: 1f) }
    val dismissOffsetY = remember { mutableStateOf(0f) }
    val isHeaderVisible = remember { mutableStateOf(true) }
    // The one running animation; launching or cancelling through the helpers below replaces it.
    val animationJob = remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()
    val gestures = remember {
        FullscreenImageGestureHandler(scale, offset, containerSize, aspectRatio, dismissOffsetY, isHeaderVisible, scope, animationJob)
    }
    BackHandler(onBack = onDismiss)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .onSizeChanged { containerSize.value = it }
            .pointerInput(Unit) { gestures(this) }
            .pointerInput(
                Unit,
                ViewerTransformHandler(dismissOffsetY, animationJob, scale, offset, containerSize, aspectRatio, isHeaderVisible)
            )
            .pointerInput(
                Unit,
                if (scale.value <= 1.01f) {
                    // Drag-to-dismiss is offered only while the scale is at or under 1.01; past
                    // that, the no-op handler takes this slot.
                    ViewerDragHandler(scale, animationJob, isHeaderVisible, containerSize, dismissOffsetY, onDismiss, scope)
                } else {
                    ViewerNoopPointerHandler
                }
            ),
    ) {
        image?.let {
            Image(
                bitmap = it,
                contentDescription = state.fileName,
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize().graphicsLayer {
                    // These states are read inside the graphicsLayer block, so changes redraw the
                    // layer without recomposing. Vertical translation is the pan offset plus the
                    // dismiss drag offset.
                    scaleX = scale.value
                    scaleY = scale.value
                    translationX = offset.value.x
                    translationY = offset.value.y + dismissOffsetY.value
                },
            )
        }
        if (isHeaderVisible.value) {
            Box(Modifier.fillMaxWidth().align(Alignment.TopStart)) {
                GooseHeaderBar(
                    title = state.fileName ?: "Фото",
                    leftContent = { IconButton(onClick = onDismiss, content = ComposableSingletonsShared.ChatScreenKt.closeViewerIcon) },
                )
            }
        }
    }
}

internal fun launchViewerAnimation(scope: CoroutineScope, animationJob: MutableState<Job?>, block: suspend CoroutineScope.() -> Unit) {
    animationJob.value?.cancel()
    animationJob.value = scope.launch(block = block)
}

internal fun cancelViewerAnimation(animationJob: MutableState<Job?>) {
    animationJob.value?.cancel()
    animationJob.value = null
}

/** Scale and offset spring to their targets together. */
internal suspend fun animateViewerTransform(
    fromScale: Float,
    fromOffset: Offset,
    targetScale: Float,
    targetOffset: Offset,
    onUpdate: (Float, Offset) -> Unit,
) = coroutineScope {
    // coroutineScope returns only after both launched springs finish, and cancelling the caller
    // cancels both.
    val scaleAnim = Animatable(fromScale)
    val offsetAnim = Animatable(fromOffset, Offset.VectorConverter)
    launch { animateViewerScale(scaleAnim, targetScale, onUpdate, offsetAnim) }
    launch { animateViewerOffset(offsetAnim, targetOffset, onUpdate, scaleAnim) }
}

internal suspend fun animateViewerDismissOffset(fromOffsetY: Float, targetOffsetY: Float, onUpdate: (Float) -> Unit) {
    val animation = Animatable(fromOffsetY)
    // Uses a non-bouncing spring at stiffness 400. onUpdate receives each frame's value, and the
    // call suspends until the target is reached.
    animation.animateTo(targetOffsetY, spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = 400f)) { onUpdate(value) }
}

/** Keeps the zoomed image covering the container: it may move only as far as it overhangs. */
internal fun clampViewerOffset(offset: Offset, scale: Float, containerSize: IntSize, imageAspectRatio: Float): Offset {
    // Example: a 1080 by 1920 container with aspect 1.5 fits the image to 1080 by 720. At scale 2
    // the image is 2160 by 1440, so maxX is 540 and maxY is 0, leaving only horizontal pan.
    val (width, height) = fittedImageSize(containerSize, imageAspectRatio)
    val maxX = max(0f, (width * scale - containerSize.width) / 2f)
    val maxY = max(0f, (height * scale - containerSize.height) / 2f)
    return Offset(offset.x.coerceIn(-maxX, maxX), offset.y.coerceIn(-maxY, maxY))
}

/** The offset that keeps the tapped point under the finger while zooming to [targetScale]. */
internal fun calculateDoubleTapZoomOffset(
    tapOffset: Offset,
    currentScale: Float,
    currentOffset: Offset,
    targetScale: Float,
    containerSize: IntSize,
    imageAspectRatio: Float,
): Offset {
    // On a 1080 by 1920 container, a tap at (840, 960) is (300, 0) from the centre. At scale 1
    // with zero offset the image point is also (300, 0), so zooming to 3 gives (-600, 0), inside
    // the clamp for aspect 1.5.
    val fromCenter = tapOffset - Offset(containerSize.width / 2f, containerSize.height / 2f)
    val imagePoint = (fromCenter - currentOffset) / currentScale
    return clampViewerOffset(fromCenter - imagePoint * targetScale, targetScale, containerSize, imageAspectRatio)
}

private fun fittedImageSize(containerSize: IntSize, imageAspectRatio: Float): Pair<Float, Float> {
    val width = containerSize.width.toFloat()
    val height = containerSize.height.toFloat()
    // An unknown aspect ratio or an unmeasured container returns the container size unchanged.
    if (imageAspectRatio <= 0f || width <= 0f || height <= 0f) return width to height
    // A container relatively wider than the image is height-bound, otherwise width-bound; the
    // image keeps its aspect ratio either way.
    return if (width / height > imageAspectRatio) height * imageAspectRatio to height else width to width / imageAspectRatio
}
