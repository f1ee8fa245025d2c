/*
 * Calls the screen-open callback directly; being suspend adds no suspension point itself.
 */
package com.meltanex.app.ui.screens

internal suspend fun notifyScreenOpen(onScreenOpen: () -> Unit) {
    onScreenOpen()
}
