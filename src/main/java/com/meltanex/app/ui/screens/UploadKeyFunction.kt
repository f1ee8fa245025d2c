/*
 * Turns a list index into the key of the PendingStorageUpload at that index. An index outside
 * items fails in the lookup.
 */
package com.meltanex.app.ui.screens

import com.meltanex.app.ui.model.PendingStorageUpload

private class UploadKeyFunction(
    private val key: (Any) -> Any,
    private val items: List<PendingStorageUpload>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
