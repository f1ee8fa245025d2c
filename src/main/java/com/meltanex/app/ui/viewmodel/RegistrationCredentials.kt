/*
 * Bundles a nickname, password and invite code as one registration input.
 */
package com.meltanex.app.ui.viewmodel

data class RegistrationCredentials(
    val nickname: String,
    val password: String,
    val inviteCode: String,
)
