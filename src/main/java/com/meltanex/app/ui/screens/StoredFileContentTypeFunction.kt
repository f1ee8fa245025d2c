/*
 * Turns a list index into the content type of the StoredFile at that index, using the supplied
 * function.
 */
package com.meltanex.app.ui.screens

import com.meltanex.app.data.network.StoredFile

private class StoredFileContentTypeFunction(
    private val contentType: (Any) -> Any?,
    private val items: List<StoredFile>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
