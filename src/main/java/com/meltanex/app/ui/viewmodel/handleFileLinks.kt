/*
 * Handles each incoming file link in order, then confirms all their server ids in one socket call.
 */
package com.meltanex.app.ui.viewmodel

import com.meltanex.app.data.network.IncomingServerFileLink

internal suspend fun ChatViewModel.handleFileLinks(links: List<IncomingServerFileLink>) {
    links.forEach { link ->
        handleIncomingFileLink(link)
    }
    // An empty batch sends no confirmation.
    if (links.isNotEmpty()) {
        socket?.confirmFileLinksReceived(links.map { it.serverFileLinkId })
    }
}
