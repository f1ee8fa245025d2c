/*
 * Message kinds: exactly three constants, whose declaration order fixes their ordinal values.
 */
package com.meltanex.app.data.model

enum class MessageType { TEXT, IMAGE, FILE }
