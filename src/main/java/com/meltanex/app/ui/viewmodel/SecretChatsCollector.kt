/*
 * Forwards each emitted list of secret chats, unchanged, to the view model's secret chat list.
 */
package com.meltanex.app.ui.viewmodel

import com.meltanex.app.data.model.SecretChat

import kotlinx.coroutines.flow.FlowCollector

internal class SecretChatsCollector(
    private val viewModel: ChatViewModel,
) : FlowCollector<List<SecretChat>> {
    override suspend fun emit(value: List<SecretChat>) {
        viewModel.setSecretChats(value)
    }
}
