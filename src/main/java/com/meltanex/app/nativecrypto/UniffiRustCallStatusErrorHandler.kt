/*
 * Turns a native error buffer into a Kotlin error value of type E.
 */
package com.meltanex.app.nativecrypto

interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer.ByValue): E
}
