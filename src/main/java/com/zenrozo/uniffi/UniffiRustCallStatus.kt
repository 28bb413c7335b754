/*
 * JNA struct in which native calls write a status code and an error buffer; the three predicates
 * compare code against the call-status constants.
 */
package com.zenrozo.uniffi

import com.sun.jna.Structure

/**
 * JNA lays fields out in this order, so it must match the native struct's field order.
 */
@Structure.FieldOrder("code", "error_buf")
internal open class UniffiRustCallStatus : Structure() {
    @JvmField var code: Byte = 0
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    fun isSuccess(): Boolean = code == UNIFFI_CALL_SUCCESS

    fun isError(): Boolean = code == UNIFFI_CALL_ERROR

    fun isPanic(): Boolean = code == UNIFFI_CALL_UNEXPECTED_ERROR

    companion object {
        fun create(code: Byte, errorBuf: RustBuffer.ByValue): UniffiRustCallStatus.ByValue {
            val callStatus = UniffiRustCallStatus.ByValue()
            callStatus.code = code
            callStatus.error_buf = errorBuf
            return callStatus
        }
    }

    /**
     * ByValue marks copies passed by value; the plain class is passed by pointer so native code
     * can write it.
     */
    class ByValue: UniffiRustCallStatus(), Structure.ByValue
}
