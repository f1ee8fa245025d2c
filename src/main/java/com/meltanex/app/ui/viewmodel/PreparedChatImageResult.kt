/*
 * Pairs an optional prepared image with an optional error message; both default to null.
 */
package com.meltanex.app.ui.viewmodel

data class PreparedChatImageResult(
    val image: PreparedChatImage? = null,
    val errorMessage: String? = null,
)
