package com.meltanex.app.ui.screens

/**
 * Shared by the login and register screens of LoginScreen.kt.
 */
internal enum class AuthMode { Login, Register }
