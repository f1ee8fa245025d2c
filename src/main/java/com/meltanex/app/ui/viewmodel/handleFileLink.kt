/*
 * Stores one incoming file link, then confirms its server id over the socket; with no socket,
 * nothing is confirmed.
 */
package com.meltanex.app.ui.viewmodel

import com.meltanex.app.data.network.IncomingServerFileLink

internal suspend fun ChatViewModel.handleFileLink(link: IncomingServerFileLink) {
    handleIncomingFileLink(link)
    socket?.confirmFileLinksReceived(listOf(link.serverFileLinkId))
}
