/*
 * Turns a stored image path into an object for image loading, and sizes image previews from the
 * aspect ratio.
 */
package com.meltanex.app.ui.screens

import android.net.Uri
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.io.File

internal fun resolveMessageImageModel(localPath: String?): Any? {
    // A null or blank path is empty after trimming, so it returns null.
    val safePath = localPath?.trim().orEmpty()
    if (safePath.isEmpty()) return null
    // Case is ignored when matching: data URIs stay strings, content and file URIs become Uris,
    // and anything else is a file.
    return when {
        safePath.startsWith("data:image/", ignoreCase = true) -> safePath
        safePath.startsWith("content://", ignoreCase = true) -> Uri.parse(safePath)
        safePath.startsWith("file://", ignoreCase = true) -> Uri.parse(safePath)
        else -> File(safePath)
    }
}

internal fun extractImageAspectRatio(width: Int, height: Int): Float? {
    return if (width > 0 && height > 0) width.toFloat() / height.toFloat() else null
}

internal fun calculateChatImagePreviewHeight(
    width: Dp,
    aspectRatio: Float?,
    maxHeight: Dp = ChatImageBubbleMaxHeight,
): Dp {
    if (aspectRatio == null || aspectRatio <= 0f) return 190.dp
    // For example, a 220 dp width at ratio 0.5 gives 440 dp, which is capped to 360 dp.
    return (width / aspectRatio).coerceAtMost(maxHeight)
}

internal val ChatImageBubbleWidth = 220.dp
internal val ChatImageBubbleMinHeight = 150.dp
internal val ChatImageBubbleMaxHeight = 360.dp
