/*
 * Turns a list index into the content type of the PendingStorageUpload at that index, using the
 * supplied function.
 */
package com.meltanex.app.ui.screens

import com.meltanex.app.ui.model.PendingStorageUpload

private class UploadContentTypeFunction(
    private val contentType: (Any) -> Any?,
    private val items: List<PendingStorageUpload>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
