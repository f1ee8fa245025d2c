/*
 * One dev log line as appendDevLog builds it: random id, source, text, time.
 */
package com.meltanex.app.ui.viewmodel

data class DevLogEntry(
    val id: String,
    val source: String,
    val message: String,
    val timestamp: Long,
)
