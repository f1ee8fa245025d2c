/*
 * Orders stored files by the wrapped comparator, and on a tie by fileId parsed as Long, in
 * descending order.
 */
package com.meltanex.app.ui.viewmodel

import com.meltanex.app.data.network.StoredFile

import kotlin.comparisons.compareValues
import kotlin.text.toLongOrNull

internal class StoredFileIdDescending(
    private val thenByDescending: Comparator<StoredFile>,
) : Comparator<StoredFile> {
    override fun compare(o1: StoredFile, o2: StoredFile): Int {
        val primary = thenByDescending.compare(o1, o2)
        if (primary != 0) return primary
        // A fileId that isn't a valid Long counts as 0, so "7" sorts ahead of a non-numeric id.
        val leftId = o2.fileId.toLongOrNull() ?: 0L
        val rightId = o1.fileId.toLongOrNull() ?: 0L
        return compareValues(leftId, rightId)
    }
}
