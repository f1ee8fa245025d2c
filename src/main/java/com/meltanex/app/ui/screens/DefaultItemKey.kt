/*
 * Supplies a key of null for every non-null item, whatever it is.
 */
package com.meltanex.app.ui.screens

private object DefaultItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
