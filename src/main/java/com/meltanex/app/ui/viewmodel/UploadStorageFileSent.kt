/*
 * Sends a prepared upload over the socket; returns true only when a socket exists and uploadFile
 * returns true.
 */
package com.meltanex.app.ui.viewmodel

internal fun ChatViewModel.uploadStorageFileSent(
    preparedUpload: PreparedStorageUpload,
): Boolean {
    return socket?.uploadFile(
        preparedUpload.clientFileId,
        preparedUpload.fileName,
        preparedUpload.mimeType,
        preparedUpload.fileData,
    ) == true
}
