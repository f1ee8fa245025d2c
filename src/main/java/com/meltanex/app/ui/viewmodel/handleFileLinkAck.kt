/*
 * Passes a file link acknowledgement result straight to handleOutgoingFileLinkAck.
 */
package com.meltanex.app.ui.viewmodel

import com.meltanex.app.data.network.FileLinkAckResult

internal suspend fun ChatViewModel.handleFileLinkAck(result: FileLinkAckResult) {
    handleOutgoingFileLinkAck(result)
}
