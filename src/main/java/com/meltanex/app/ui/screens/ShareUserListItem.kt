/*
 * Draws one share-target row for a lazy-list index and reports that row's nick on click.
 */
package com.meltanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class ShareUserListItem(
    private val items: List<String>,
    private val onSendToUser: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val nick = items[index]
        // The click lambda captures this row's nick, so each row sends its own user.
        ShareUserRow(nick, onClick = { onSendToUser(nick) })
    }
}
