package com.meltanex.app.ui.screens

/**
 * File-private, so it is usable only within AuthMode.kt.
 */
private enum class AuthMode { Login, Register }
