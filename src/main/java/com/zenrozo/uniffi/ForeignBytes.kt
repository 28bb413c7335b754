/*
 * JNA structure for a native length-and-pointer byte view, whose FieldOrder fixes the memory
 * layout as len, then data.
 */
package com.zenrozo.uniffi

import com.sun.jna.Pointer
import com.sun.jna.Structure

@Structure.FieldOrder("len", "data")
public open class ForeignBytes : Structure() {
    @JvmField
    public var len: Int = 0

    @JvmField
    public var data: Pointer? = null

    public class ByValue : ForeignBytes(), Structure.ByValue
}
