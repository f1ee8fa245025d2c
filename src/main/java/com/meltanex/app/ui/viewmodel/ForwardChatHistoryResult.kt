/*
 * Passes a chat-history reply's status, error code and page unchanged to handleChatHistoryResult.
 */
package com.meltanex.app.ui.viewmodel

import com.meltanex.app.data.network.ChatHistoryPage

internal suspend fun ChatViewModel.forwardChatHistoryResult(status: String, errorCode: String?, page: ChatHistoryPage?) {
    handleChatHistoryResult(status = status, errorCode = errorCode, page = page)
}
