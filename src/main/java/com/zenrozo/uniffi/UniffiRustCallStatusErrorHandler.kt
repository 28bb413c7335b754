package com.zenrozo.uniffi

// When there is an error, RustCallStatus sometimes has a RustBuffer containing a lifted exception.
internal interface UniffiRustCallStatusErrorHandler<E> {
    /**
     * Takes ownership of error_buf; the implementation shown frees it.
     */
    fun lift(error_buf: RustBuffer.ByValue): E
}
