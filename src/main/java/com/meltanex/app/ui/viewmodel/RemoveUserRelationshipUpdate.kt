/*
 * Forwards a remove-relationship response unchanged, in the same argument order, to
 * handleRemoveUserRelationshipResult, adding no logic.
 */
package com.meltanex.app.ui.viewmodel

import com.meltanex.app.data.model.UserRelationship

internal fun ChatViewModel.removeUserRelationshipUpdate(
    status: String,
    errorCode: String?,
    relationshipType: String?,
    relationship: UserRelationship?,
    retryAfterSeconds: Int?
) {
    handleRemoveUserRelationshipResult(status, errorCode, relationshipType, relationship, retryAfterSeconds)
}
