/*
 * Applies an auto-delete save result to the stored months and the auto-delete state.
 */
package com.meltanex.app.ui.viewmodel

internal fun ChatViewModel.autoDeleteUpdate(
    status: String,
    months: Int?
) {
    if (status == "success" && months != null) {
        setAutoDeleteMonths(months)
        setAutoDeleteState("idle")
    } else if (status == "success") {
        setAutoDeleteState("idle")
    } else {
        setAutoDeleteState("error")
        appendDevLog("auto_delete", "Не удалось сохранить настройку")
    }
}
