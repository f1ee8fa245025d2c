package com.meltanex.app.data.network

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import okhttp3.Call

class NetworkTransferController {
    private val cancelled = AtomicBoolean(false)
    private val activeCall = AtomicReference<Call?>(null)

    val isCancelled: Boolean get() = cancelled.get()

    fun attach(call: Call) {
        if (cancelled.get()) {
            call.cancel()
            return
        }
        activeCall.set(call)
        // A cancel() may have run between the check above and set(); cancel the call ourselves then.
        if (cancelled.get() && activeCall.compareAndSet(call, null)) call.cancel()
    }

    fun detach(call: Call) {
        // Clears only if this call is still the active one.
        activeCall.compareAndSet(call, null)
    }

    fun cancel() {
        // Only the first cancel() acts; getAndSet here and attach's compareAndSet make a stored
        // call get cancelled exactly once.
        if (cancelled.compareAndSet(false, true)) activeCall.getAndSet(null)?.cancel()
    }
}
