package com.zenrozo.uniffi

import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteBuffer
import java.nio.ByteOrder

// A Rust-owned buffer, represented by its capacity, its current length and a
// pointer to the underlying data.
@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    /**
     * JNA lays these out in the declared order (capacity, len, data). capacity and len are u64 in
     * Rust; the JVM has only signed 64-bit fields for them.
     */
    @JvmField
    var capacity: Long = 0

    @JvmField
    var len: Long = 0

    @JvmField
    var data: Pointer? = null

    class ByValue : RustBuffer(), Structure.ByValue
    class ByReference : RustBuffer(), Structure.ByReference
    
    /**
     * Copies the three fields only, so both structs then refer to the same native data.
     */
    internal fun setValue(other: RustBuffer) {
        capacity = other.capacity
        len = other.len
        data = other.data
    }

    /**
     * Returns null when data is null. The view spans len bytes, not capacity, and is read
     * big-endian to match the converters.
     */
    fun asByteBuffer(): ByteBuffer? {
        if (this.data == null) {
            return null
        }
        val buffer = this.data!!.getByteBuffer(0, this.len)
        buffer?.order(ByteOrder.BIG_ENDIAN)
        return buffer
    }

    companion object {
        /**
         * Throws if the call status reports an error or data comes back null, even for size 0.
         * Callers therefore never get a buffer without storage.
         */
        internal fun alloc(size: ULong = 0UL): RustBuffer.ByValue {
            val status = UniffiRustCallStatus()
            // Note: need to convert the size to a `Long` value to make this work with JVM.
            val buf = UniffiLib.INSTANCE.ffi_clarityos_mobile_bridge_rustbuffer_alloc(size.toLong(), status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            if(buf.data == null) {
                throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=${size})")
            }
            return buf
        }

        /**
         * Only fills in the fields and neither allocates nor copies data.
         */
        internal fun create(capacity: ULong, len: ULong, data: Pointer?): RustBuffer.ByValue {
            var buf = RustBuffer.ByValue()
            buf.capacity = capacity.toLong()
            buf.len = len.toLong()
            buf.data = data
            return buf
        }

        internal fun free(buf: RustBuffer.ByValue) {
            val status = UniffiRustCallStatus()
            UniffiLib.INSTANCE.ffi_clarityos_mobile_bridge_rustbuffer_free(buf, status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        }
    }
}
