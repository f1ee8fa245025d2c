/*
 * Models the outcome of a storage file download as a sealed type: a success carrying a local path,
 * or a data-free object case.
 */
package com.meltanex.app.ui.viewmodel

sealed interface StorageFileDownloadResult {
    /**
     * Only this case carries a value, and a when over this sealed type needs no else branch.
     */
    data class Success(val localPath: String) : StorageFileDownloadResult
    data object Error : StorageFileDownloadResult
    data object Cancelled : StorageFileDownloadResult
    data object Missing : StorageFileDownloadResult
    data object MissingDownloadPath : StorageFileDownloadResult
}
