/*
 * Result of reading content as Base64: the encoded text with a byte size, or one of three failure
 * cases.
 */
package com.meltanex.app.ui.viewmodel

internal sealed interface Base64ReadResult {
    data class Success(val encodedData: String, val sizeBytes: Long) : Base64ReadResult
    data object Empty : Base64ReadResult
    data object TooLarge : Base64ReadResult
    data object CannotOpen : Base64ReadResult
}
