/*
 * Situations that can prompt the chat list to scroll or react.
 */
package com.meltanex.app.ui.screens

enum class ChatScrollEvent { InitialContent, OwnMessage, IncomingMessage, JumpToLatest }
