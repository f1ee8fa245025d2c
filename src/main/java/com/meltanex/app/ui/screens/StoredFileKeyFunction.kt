/*
 * Turns a list index into the key of the StoredFile at that index. An index outside items fails in
 * the lookup.
 */
package com.meltanex.app.ui.screens

import com.meltanex.app.data.network.StoredFile

private class StoredFileKeyFunction(
    private val key: (Any) -> Any,
    private val items: List<StoredFile>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
