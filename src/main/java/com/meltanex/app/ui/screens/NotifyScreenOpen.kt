package com.meltanex.app.ui.screens

/**
 * Runs the callback right away; nothing here suspends or waits.
 */
private suspend fun notifyScreenOpen(onScreenOpen: () -> Unit) {
    onScreenOpen()
}
