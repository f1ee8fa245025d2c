/*
 * Reads the item at the index, then always returns null as its content type.
 */
package com.meltanex.app.ui.screens

internal class ChatScreenSecretMessageTypeLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
