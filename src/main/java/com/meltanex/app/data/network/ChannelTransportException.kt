/*
 * Carries a status string, which also becomes the exception message.
 */
package com.meltanex.app.data.network

class ChannelTransportException(val status: String) : IllegalStateException(status)
