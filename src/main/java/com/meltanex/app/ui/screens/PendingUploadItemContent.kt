/*
 * Renders the row for the pending upload at a given list index. It binds the cancel handler to
 * that upload, so the row can cancel without knowing its index.
 */
package com.meltanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.meltanex.app.ui.model.PendingStorageUpload

private class PendingUploadItemContent(
    private val items: List<PendingStorageUpload>,
    private val onCancelUploadClick: (PendingStorageUpload) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val upload = items[index]
        // The lambda is rebuilt only when the handler or the upload at this index changes.
        val onCancelUpload = remember(onCancelUploadClick, upload) { { onCancelUploadClick(upload) } }

        PendingUploadRow(
            upload = upload,
            onCancelClick = onCancelUpload,
        )
    }
}
