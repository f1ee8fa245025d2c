/*
 * Orders public links by the wrapped comparator first; only when that returns 0 does it fall back
 * to comparing numeric ids in descending order.
 */
package com.meltanex.app.ui.viewmodel

import com.meltanex.app.data.network.PublicFileLink

import kotlin.comparisons.compareValues
import kotlin.text.toLongOrNull

internal class PublicLinkIdDescending(
    private val thenByDescending: Comparator<PublicFileLink>,
) : Comparator<PublicFileLink> {
    override fun compare(o1: PublicFileLink, o2: PublicFileLink): Int {
        val primary = thenByDescending.compare(o1, o2)
        if (primary != 0) return primary
        // Ids that don't parse as Long count as 0, so id "12" sorts before a non-numeric id, and
        // two non-numeric ids tie.
        val leftId = o2.id.toLongOrNull() ?: 0L
        val rightId = o1.id.toLongOrNull() ?: 0L
        return compareValues(leftId, rightId)
    }
}
