// Stand-in (stubs/): the uniffi byte buffer that the Uniffi* files of the native crypto bindings
// name. The native library itself can't be had here; GooseCrypto.kt does its work on the JVM.
package com.meltanex.app.nativecrypto

import com.sun.jna.Pointer
import com.sun.jna.Structure

@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    @JvmField var capacity: Long = 0
    @JvmField var len: Long = 0
    @JvmField var data: Pointer? = null

    class ByValue : RustBuffer(), Structure.ByValue
}
