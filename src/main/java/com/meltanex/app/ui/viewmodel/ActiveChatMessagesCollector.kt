/*
 * Hands each list of chat messages from the flow, unchanged, to the view model as the active
 * chat's messages.
 */
package com.meltanex.app.ui.viewmodel

import com.meltanex.app.data.model.Message

import kotlinx.coroutines.flow.FlowCollector

internal class ActiveChatMessagesCollector(
    private val viewModel: ChatViewModel,
) : FlowCollector<List<Message>> {
    override suspend fun emit(value: List<Message>) {
        viewModel.setActiveChatMessages(value)
    }
}
