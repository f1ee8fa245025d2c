/*
 * Holds a nickname and password pair, usable only inside this file.
 */
package com.meltanex.app.ui.viewmodel

private data class AuthCredentials(val nickname: String, val password: String)
