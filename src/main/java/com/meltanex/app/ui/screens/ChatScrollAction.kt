/*
 * Possible responses of the chat list: jump, animate, or show an unread indicator.
 */
package com.meltanex.app.ui.screens

enum class ChatScrollAction { ScrollImmediately, ScrollAnimated, ShowUnreadIndicator }
