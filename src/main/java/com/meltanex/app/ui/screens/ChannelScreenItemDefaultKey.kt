package com.meltanex.app.ui.screens

/**
 * A key function that gives null for every item it receives.
 */
private object ChannelScreenItemDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
