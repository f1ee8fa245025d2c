/*
 * Forwards a relationship-list response, with its paging fields hasMore and nextOffset, unchanged
 * and in the same argument order to handleUserRelationshipListResult.
 */
package com.meltanex.app.ui.viewmodel

import com.meltanex.app.data.model.UserRelationshipListItem

internal fun ChatViewModel.userRelationshipListUpdate(
    status: String,
    errorCode: String?,
    relationshipType: String?,
    users: List<UserRelationshipListItem>,
    hasMore: Boolean,
    nextOffset: Int?,
    retryAfterSeconds: Int?
) {
    handleUserRelationshipListResult(status, errorCode, relationshipType, users, hasMore, nextOffset, retryAfterSeconds)
}
