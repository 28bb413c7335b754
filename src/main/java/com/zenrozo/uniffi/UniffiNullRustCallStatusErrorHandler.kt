package com.zenrozo.uniffi

// RustCallStatusErrorHandler implementation for times when we're not expecting an error.
internal object UniffiNullRustCallStatusErrorHandler : UniffiRustCallStatusErrorHandler<InternalException> {
    /**
     * The buffer is freed before returning so it does not leak; its contents are ignored.
     */
    override fun lift(error_buf: RustBuffer.ByValue): InternalException {
        RustBuffer.free(error_buf)
        return InternalException("Unexpected CALL_ERROR")
    }
}
