/*
 * Builds a secret message row key from the index and the item stored at that index.
 */
package com.meltanex.app.ui.screens

internal class ChatScreenSecretMessageKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
