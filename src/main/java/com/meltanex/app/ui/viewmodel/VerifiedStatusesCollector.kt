/*
 * Gives each list of verified statuses from the flow to the view model, which applies them as
 * cached verification statuses.
 */
package com.meltanex.app.ui.viewmodel

import com.meltanex.app.data.model.VerifiedStatus

import kotlinx.coroutines.flow.FlowCollector

internal class VerifiedStatusesCollector(
    private val viewModel: ChatViewModel,
) : FlowCollector<List<VerifiedStatus>> {
    override suspend fun emit(value: List<VerifiedStatus>) {
        viewModel.applyCachedVerifiedStatuses(value)
    }
}
