/*
 * Supplies a content type of null for every item, whatever it is.
 */
package com.meltanex.app.ui.screens

private object DefaultItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
