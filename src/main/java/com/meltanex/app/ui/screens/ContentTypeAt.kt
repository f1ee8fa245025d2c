/*
 * Turns a content-type function over item strings into one looked up by list index.
 */
package com.meltanex.app.ui.screens

private class ContentTypeAt(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
