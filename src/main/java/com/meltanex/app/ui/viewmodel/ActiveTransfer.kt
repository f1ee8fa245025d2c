/*
 * Pairs a transfer controller with its optional coroutine job, so one cancel() stops the
 * controller and then any job.
 */
package com.meltanex.app.ui.viewmodel

import com.meltanex.app.data.network.NetworkTransferController
import kotlinx.coroutines.Job

internal data class ActiveTransfer(val controller: NetworkTransferController, val job: Job?) {
    fun cancel() {
        controller.cancel()
        job?.cancel()
    }
}
