/*
 * Passes an outgoing image acknowledgement straight to handleOutgoingImageAck.
 */
package com.meltanex.app.ui.viewmodel

import com.meltanex.app.data.network.ImageAckResult

internal suspend fun ChatViewModel.forwardImageAck(result: ImageAckResult) {
    handleOutgoingImageAck(result)
}
