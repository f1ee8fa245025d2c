/*
 * Copies a link's plain text to the clipboard, dropping any styling in the AnnotatedString.
 */
package com.meltanex.app.ui.screens

import android.content.ClipData
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.toClipEntry
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ShareLinkClipboard(
    private val coroutineScope: CoroutineScope,
    private val clipboard: Clipboard,
) {
    fun setText(annotatedString: AnnotatedString) {
        // setClipEntry suspends, so setText launches it in the given scope and returns before the
        // copy completes.
        coroutineScope.launch {
            clipboard.setClipEntry(ClipData.newPlainText("public link", annotatedString.text).toClipEntry())
        }
    }
}
