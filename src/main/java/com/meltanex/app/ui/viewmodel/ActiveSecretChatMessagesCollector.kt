/*
 * Passes each list of secret-chat messages from the flow to the view model as the active secret
 * chat's messages, with no filtering.
 */
package com.meltanex.app.ui.viewmodel

import com.meltanex.app.data.model.SecretMessage

import kotlinx.coroutines.flow.FlowCollector

internal class ActiveSecretChatMessagesCollector(
    private val viewModel: ChatViewModel,
) : FlowCollector<List<SecretMessage>> {
    override suspend fun emit(value: List<SecretMessage>) {
        viewModel.setActiveSecretChatMessages(value)
    }
}
