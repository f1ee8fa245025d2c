/*
 * Renders the row for the stored file at a given list index. It looks up the file's download state
 * by fileId and binds each action handler to that specific file.
 */
package com.meltanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.meltanex.app.data.network.StoredFile

private class StoredFileItemContent(
    private val items: List<StoredFile>,
    private val downloadingFileIds: Set<String>,
    private val downloadingFileProgress: Map<String, Float>,
    private val onDownloadClick: (StoredFile) -> Unit,
    private val onCancelDownloadClick: (StoredFile) -> Unit,
    private val onShareClick: (StoredFile) -> Unit,
    private val selectedFileForDeletion: MutableState<StoredFile?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val file = items[index]
        val isFileDownloading = file.fileId in downloadingFileIds
        // A file whose id is in downloadingFileIds but missing from this map is shown as
        // downloading with null progress.
        val fileDownloadProgress = downloadingFileProgress[file.fileId]
        // Each handler is remembered per handler and file, so a row keeps the same lambda across
        // recompositions until one of them changes.
        val onDownload = remember(onDownloadClick, file) { { onDownloadClick(file) } }
        val onCancelDownload = remember(onCancelDownloadClick, file) { { onCancelDownloadClick(file) } }
        val onShare = remember(onShareClick, file) { { onShareClick(file) } }
        // Keyed only on file because the MutableState holder is fixed for this instance. A long
        // press stores the file there for later handling rather than deleting it.
        val onDelete = remember(file) { { selectedFileForDeletion.value = file } }

        StoredFileRow(
            file = file,
            isDownloading = isFileDownloading,
            downloadProgress = fileDownloadProgress,
            onDownloadClick = onDownload,
            onCancelDownloadClick = onCancelDownload,
            onShareClick = onShare,
            onLongClick = onDelete,
        )
    }
}
