/*
 * Maps a list index to its item's key; an out-of-range index throws.
 */
package com.meltanex.app.ui.screens

private class ItemKeyAt(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
