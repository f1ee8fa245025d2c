/*
 * Sorts public links by createdAt in descending order by swapping the arguments to compareValues,
 * so larger values come first.
 */
package com.meltanex.app.ui.viewmodel

import com.meltanex.app.data.network.PublicFileLink

import kotlin.comparisons.compareValues

internal class PublicLinkCreatedAtDescending : Comparator<PublicFileLink> {
    override fun compare(o1: PublicFileLink, o2: PublicFileLink): Int = compareValues(o2.createdAt, o1.createdAt)
}
