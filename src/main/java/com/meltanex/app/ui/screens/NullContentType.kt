/*
 * Content-type function that returns null for every item string.
 */
package com.meltanex.app.ui.screens

private object NullContentType : (String) -> String? {
    override fun invoke(item: String): String? = null
}
