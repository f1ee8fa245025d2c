/*
 * Renders a file storage screen with room for five entries: a header with a capacity bar and an
 * add button, status and action messages, then either an empty-state prompt or a lazy list of
 * stored files followed by uploads still in progress. All data and transfer state come from the
 * caller, and the screen only reports intents through callbacks: pick a file with the system
 * content picker, download, cancel, share or delete. The only local state is the file awaiting
 * delete confirmation, which a long press on a row sets and the dialog clears. Size labels come
 * from formatStorageBytes, which truncates to one decimal in 1024-based units.
 */
package com.meltanex.app.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBackIosNew
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meltanex.app.data.network.StoredFile
import com.meltanex.app.ui.components.TelegramTransferLoader
import com.meltanex.app.ui.model.PendingStorageUpload
import com.meltanex.app.ui.theme.GooseAccent
import com.meltanex.app.ui.theme.GooseBackground
import com.meltanex.app.ui.theme.GooseCardBackground
import com.meltanex.app.ui.theme.GooseSecondaryText
import com.meltanex.app.ui.theme.GooseWhite

/**
 * Divisor for the progress bar and the total in the "N из 5" label; here it only caps the
 * displayed count and does not block the add button or the picker.
 */
private const val MAX_STORAGE_FILES = 5

@Composable
fun StorageScreen(
    nickname: String,
    storageFiles: List<StoredFile>,
    pendingUploads: List<PendingStorageUpload>,
    downloadingFileIds: Set<String>,
    downloadingFileProgress: Map<String, Float>,
    storageState: String,
    storageActionMessage: String?,
    storageActionMessageIsError: Boolean,
    showBackButton: Boolean = true,
    onBackClick: () -> Unit = {},
    onSearchClick: () -> Unit = {},
    onAddFileSelected: (Uri) -> Unit = {},
    onDownloadClick: (StoredFile) -> Unit = {},
    onCancelDownloadClick: (StoredFile) -> Unit = {},
    onCancelUploadClick: (PendingStorageUpload) -> Unit = {},
    onDeleteFile: (StoredFile) -> Unit = {},
    onShareClick: (StoredFile) -> Unit = {},
    onScreenOpen: () -> Unit = {}
) {
    // Keyed on Unit, so onScreenOpen runs once each time the screen enters composition, not on
    // every recomposition; leaving the screen and coming back fires it again.
    LaunchedEffect(Unit) {
        onScreenOpen()
    }
    // A non-null value shows the confirmation dialog at the end of this function. Plain remember
    // does not keep it across a configuration change, so an open dialog closes when the activity
    // is recreated.
    var fileToDelete by remember { mutableStateOf<StoredFile?>(null) }
    // GetContent delivers null when the user backs out of the picker, so only a real Uri reaches
    // onAddFileSelected.
    val pickFileLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) onAddFileSelected(uri)
    }
    // Pending uploads count against capacity as well, and the sum is clamped so the bar never
    // overfills: 4 stored plus 3 pending gives 7, which is shown as 5.
    val usedCapacity = (storageFiles.size + pendingUploads.size).coerceAtMost(MAX_STORAGE_FILES)
    // Passed to storageStateText so the loading text is hidden once any row exists.
    val hasVisibleRows = storageFiles.isNotEmpty() || pendingUploads.isNotEmpty()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(GooseBackground)
    ) {
        // This flag also picks the bottom padding further down: the nested variant uses fixed
        // values, and the root variant uses GooseRootBottomPadding.
        if (showBackButton) {
            GooseHeaderBar(
                title = nickname,
                leftContent = {
                    IconButton(onClick = onBackClick) {
                        Icon(
                            imageVector = Icons.Default.ArrowBackIosNew,
                            contentDescription = "Назад",
                            tint = GooseWhite
                        )
                    }
                }
            )
        } else {
            RootHeaderBar(
                nickname = nickname,
                onSearchClick = onSearchClick
            )
        }

        StorageHeader(
            usedCapacity = usedCapacity,
            onAddClick = { pickFileLauncher.launch("*/*") }
        )

        // storageStateText returns null for states that need no text, so nothing is added to the
        // layout in those cases.
        storageStateText(storageState, hasVisibleRows)?.let { message ->
            Text(
                text = message,
                color = GooseSecondaryText,
                fontSize = 14.sp,
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp)
            )
        }

        // Errors use a fixed red tone and other results use the accent color; a null message adds
        // no row.
        storageActionMessage?.let { message ->
            Text(
                text = message,
                color = if (storageActionMessageIsError) Color(0xFFFF8A80) else GooseAccent,
                fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 4.dp)
            )
        }

        // The empty prompt needs both lists empty and a state other than "loading". During the
        // first load an empty LazyColumn is shown under "Загружаем файлы..." instead, so the
        // prompt does not flash before data arrives.
        if (storageFiles.isEmpty() && pendingUploads.isEmpty() && storageState != "loading") {
            EmptyStorageState(
                bottomPadding = if (showBackButton) 0.dp else GooseRootBottomPadding,
                onAddClick = { pickFileLauncher.launch("*/*") }
            )
        } else {
            // Stored files always come before pending uploads, because the two item blocks are
            // added in that order.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    top = 10.dp,
                    bottom = if (showBackButton) 20.dp else GooseRootBottomPadding
                )
            ) {
                // Keys must be unique across both item blocks of this LazyColumn, because Compose
                // rejects duplicate keys. That rules out a repeated fileId and also a fileId equal
                // to any clientFileId.
                items(
                    count = storageFiles.size,
                    key = { index -> storageFiles[index].fileId }
                ) { index ->
                    val file = storageFiles[index]
                    // Download state is looked up by fileId. A missing progress entry gives null,
                    // which the row treats as 0. A long press only selects the file for the
                    // dialog; nothing is deleted until the user confirms.
                    StoredFileRow(
                        file = file,
                        isDownloading = downloadingFileIds.contains(file.fileId),
                        downloadProgress = downloadingFileProgress[file.fileId],
                        onDownloadClick = { onDownloadClick(file) },
                        onCancelDownloadClick = { onCancelDownloadClick(file) },
                        onShareClick = { onShareClick(file) },
                        onLongClick = { fileToDelete = file }
                    )
                }
                items(
                    count = pendingUploads.size,
                    key = { index -> pendingUploads[index].clientFileId }
                ) { index ->
                    val upload = pendingUploads[index]
                    // Each upload row cancels only its own upload, because the lambda captures the
                    // upload of that index.
                    PendingUploadRow(
                        upload = upload,
                        onCancelClick = { onCancelUploadClick(upload) }
                    )
                }
            }
        }
    }

    // Placed outside the Column so it overlays the whole screen. Confirming clears fileToDelete
    // before calling onDeleteFile, so the dialog closes whatever the delete does. Dismissing by
    // tapping outside, pressing back or pressing "Отмена" clears it without deleting.
    fileToDelete?.let { file ->
        AlertDialog(
            onDismissRequest = { fileToDelete = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        fileToDelete = null
                        onDeleteFile(file)
                    }
                ) {
                    Text(
                        text = "Удалить",
                        color = Color(0xFFFF4D00),
                        fontSize = 14.sp
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { fileToDelete = null }) {
                    Text(
                        text = "Отмена",
                        color = GooseWhite,
                        fontSize = 14.sp
                    )
                }
            },
            title = {
                Text(
                    text = "Удалить файл?",
                    color = GooseSecondaryText,
                    fontSize = 13.sp
                )
            },
            text = {
                Text(
                    text = file.fileName,
                    color = GooseWhite,
                    fontSize = 14.sp
                )
            },
            containerColor = GooseCardBackground
        )
    }
}

/**
 * Draws the title row with the add button, a 10 dp capacity bar and a "Заполнен на N из 5"
 * caption. Both the bar and the caption read the same usedCapacity, which the caller has already
 * clamped to MAX_STORAGE_FILES.
 */
@Composable
private fun StorageHeader(
    usedCapacity: Int,
    onAddClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 18.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Ваш гусиный склад",
                color = GooseWhite,
                fontSize = 22.sp,
                modifier = Modifier.weight(1f)
            )
            IconButton(onClick = onAddClick) {
                Icon(
                    imageVector = Icons.Default.Add,
                    contentDescription = "Добавить файл в склад",
                    tint = GooseWhite,
                    modifier = Modifier.size(26.dp)
                )
            }
        }

        LinearProgressIndicator(
            progress = { usedCapacity / MAX_STORAGE_FILES.toFloat() },
            color = GooseAccent,
            trackColor = Color(0xFF3C3C40),
            modifier = Modifier
                .fillMaxWidth()
                .height(10.dp)
        )

        Text(
            text = "Заполнен на $usedCapacity из $MAX_STORAGE_FILES",
            color = GooseWhite,
            fontSize = 16.sp,
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(top = 10.dp)
        )
    }
}

/**
 * Centers an empty-storage title and an add button in the remaining space. bottomPadding shifts
 * the centered block up by the same padding the list would use at the bottom.
 */
@Composable
private fun EmptyStorageState(
    bottomPadding: Dp = 0.dp,
    onAddClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp)
            .padding(bottom = bottomPadding),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "Склад пока пуст",
            color = GooseWhite,
            fontSize = 22.sp
        )
        TextButton(onClick = onAddClick) {
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = null,
                tint = GooseAccent,
                modifier = Modifier.size(20.dp)
            )
            Text(
                text = " Центр файлов",
                color = GooseAccent,
                fontSize = 14.sp
            )
        }
    }
}

/**
 * One stored file: a leading tile that starts a download, the name cut to one line with an
 * ellipsis, the formatted size, and a share button. The row's own tap does nothing;
 * combinedClickable is there only for the long press that asks for deletion.
 */
@Composable
fun StoredFileRow(
    file: StoredFile,
    isDownloading: Boolean,
    downloadProgress: Float?,
    onDownloadClick: () -> Unit,
    onCancelDownloadClick: () -> Unit,
    onShareClick: () -> Unit,
    onLongClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = {},
                onLongClick = onLongClick
            )
            .padding(horizontal = 24.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // While a download runs, the tile gets no click handler, so repeated taps cannot start it
        // again; cancelling goes through the loader's onCancel instead.
        StorageLeadingIcon(
            onClick = if (isDownloading) null else onDownloadClick
        ) {
            if (isDownloading) {
                // A download with no progress reported yet draws as 0.
                TelegramTransferLoader(
                    progress = downloadProgress ?: 0f,
                    size = 22.dp,
                    strokeWidth = 2.6.dp,
                    onCancel = onCancelDownloadClick
                )
            } else {
                Icon(
                    imageVector = Icons.Default.Description,
                    contentDescription = "Скачать файл",
                    tint = GooseWhite
                )
            }
        }
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 14.dp, end = 8.dp)
        ) {
            Text(
                text = file.fileName,
                color = GooseWhite,
                fontSize = 16.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = formatStorageBytes(file.sizeBytes),
                color = GooseSecondaryText,
                fontSize = 14.sp,
                modifier = Modifier.padding(top = 4.dp)
            )
        }
        IconButton(onClick = onShareClick) {
            Icon(
                imageVector = Icons.Default.Share,
                contentDescription = "Переслать файл",
                tint = GooseWhite,
                modifier = Modifier.size(22.dp)
            )
        }
    }
}

/**
 * One upload in progress: a loader that shows upload.progress and cancels on tap, plus name and
 * size. Unlike StoredFileRow, it has no long press, no share button and no clickable tile.
 */
@Composable
fun PendingUploadRow(
    upload: PendingStorageUpload,
    onCancelClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        StorageLeadingIcon {
            TelegramTransferLoader(
                progress = upload.progress,
                size = 22.dp,
                strokeWidth = 2.8.dp,
                onCancel = onCancelClick
            )
        }
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 14.dp)
        ) {
            Text(
                text = upload.fileName,
                color = GooseWhite,
                fontSize = 16.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Only the left part comes from the upload's size; "/ 100 МБ" is fixed text.
            Text(
                text = "${formatStorageBytes(upload.sizeBytes)} / 100 МБ",
                color = GooseSecondaryText,
                fontSize = 14.sp,
                modifier = Modifier.padding(top = 4.dp)
            )
        }
    }
}

/**
 * A 38 dp rounded tile that centers its content. The clickable modifier is added only when onClick
 * is non-null, so a null onClick leaves the tile with no touch handling or ripple.
 */
@Composable
private fun StorageLeadingIcon(
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit
) {
    Box(
        modifier = Modifier
            .size(38.dp)
            .background(Color(0xFF3A3A3E), RoundedCornerShape(10.dp))
            .let { base ->
                if (onClick != null) base.clickable(onClick = onClick) else base
            },
        contentAlignment = Alignment.Center
    ) {
        content()
    }
}

/**
 * Maps the caller's state string to an optional status line. "unauthorized" and "error" share one
 * message. Any state not listed gives null, and so does "loading" once hasFiles is true.
 */
private fun storageStateText(storageState: String, hasFiles: Boolean): String? {
    return when (storageState) {
        "loading" -> if (hasFiles) null else "Загружаем файлы..."
        "unauthorized" -> "Не удалось загрузить содержимое хранилища"
        "error" -> "Не удалось загрузить содержимое хранилища"
        "connection_error" -> "Нет соединения с сервером"
        else -> null
    }
}

/**
 * Negative sizes are shown as 0. Below 1024 the value is whole bytes; below 1024² it is КБ;
 * anything larger stays in МБ, so 2 GiB reads "2048 МБ". Example: 1536 → 1.5 → "1.5 КБ".
 */
internal fun formatStorageBytes(sizeBytes: Long): String {
    val size = sizeBytes.coerceAtLeast(0L)
    return when {
        size < 1024L -> "$size байт"
        size < 1024L * 1024L -> "${formatStorageNumber(size / 1024.0)} КБ"
        else -> "${formatStorageNumber(size / (1024.0 * 1024.0))} МБ"
    }
}

private fun formatStorageNumber(value: Double): String {
    // Truncates toward zero instead of rounding: 1.99 → 19.9 → 19 → 1.9, so 2047 bytes reads "1.9
    // КБ".
    val rounded = (value * 10).toInt() / 10.0
    // Whole numbers drop the ".0": 1.0 gives "1". Other values use Double.toString, which always
    // writes a dot as the decimal separator, whatever the locale.
    return if (rounded % 1.0 == 0.0) {
        rounded.toInt().toString()
    } else {
        rounded.toString()
    }
}
