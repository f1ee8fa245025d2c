/*
 * A blank query clears results at once; otherwise the search waits, then runs with the query's
 * current value.
 */
package com.meltanex.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun searchWithDelay(
    query: MutableState<String>,
    onClearSearch: () -> Unit,
    onSearch: (String) -> Unit,
) {
    if (query.value.isBlank()) {
        onClearSearch()
    } else {
        // Debounce typing before running the search.
        delay(300)
        // The state is read again after the wait, so text typed meanwhile is searched.
        onSearch(query.value)
    }
}
