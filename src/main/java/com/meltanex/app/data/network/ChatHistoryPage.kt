/*
 * One page of chat messages, with whether more remain and a cursor for the next page.
 */
package com.meltanex.app.data.network

data class ChatHistoryPage(
    val nickname: String,
    val messages: List<IncomingServerMessage>,
    val hasMore: Boolean,
    val nextBeforeMessageId: String?
)
