/*
 * Sorts stored files by createdAt in descending order by swapping the arguments passed to
 * compareValues.
 */
package com.meltanex.app.ui.viewmodel

import com.meltanex.app.data.network.StoredFile

import kotlin.comparisons.compareValues

internal class StoredFileCreatedAtDescending : Comparator<StoredFile> {
    override fun compare(o1: StoredFile, o2: StoredFile): Int = compareValues(o2.createdAt, o1.createdAt)
}
