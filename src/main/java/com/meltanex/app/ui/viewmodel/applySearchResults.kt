/*
 * Applies a finished user search to the view model's search fields.
 */
package com.meltanex.app.ui.viewmodel

import com.meltanex.app.data.model.UserSearchResult

internal suspend fun ChatViewModel.applySearchResults(
    users: List<UserSearchResult>,
    status: String
) {
    rememberVerifiedSearchResults(users)
    searchResults = users
    // A rate_limited status wins even when some users came back.
    searchState = if (status == "rate_limited") "rate_limited" else if (users.isEmpty()) "empty" else "success"
    pendingSearchQuery = null
}
