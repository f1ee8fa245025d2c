/*
 * JNA callback interface that native code invokes with a data value and a one-byte poll result.
 */
package com.meltanex.app.nativecrypto

import com.sun.jna.Callback

interface UniffiRustFutureContinuationCallback : Callback {
    fun callback(data: Long,pollResult: Byte,)
}
