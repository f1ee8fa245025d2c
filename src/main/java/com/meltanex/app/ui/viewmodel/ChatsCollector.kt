/*
 * Stores each chat list from the flow in the view model, then asks it to refresh chat users'
 * verification statuses.
 */
package com.meltanex.app.ui.viewmodel

import com.meltanex.app.data.model.Chat

import kotlinx.coroutines.flow.FlowCollector

internal class ChatsCollector(
    private val viewModel: ChatViewModel,
) : FlowCollector<List<Chat>> {
    override suspend fun emit(value: List<Chat>) {
        viewModel.setChats(value)
        // Runs only after setChats has received the new list.
        viewModel.refreshChatUserVerificationStatuses()
    }
}
