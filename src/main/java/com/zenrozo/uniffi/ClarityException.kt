package com.zenrozo.uniffi

/**
 * The errors of the native library, in the order FfiConverterTypeClarityError numbers them.
 */
sealed class ClarityException(message: String) : kotlin.Exception(message) {
    class NotUnlocked : ClarityException("vault is locked")

    class WrongPassphrase : ClarityException("wrong passphrase")

    class Io(val msg: String) : ClarityException("io error: $msg")

    class Sync(val msg: String) : ClarityException("sync error: $msg")

    internal companion object ErrorHandler : UniffiRustCallStatusErrorHandler<ClarityException> {
        override fun lift(error_buf: RustBuffer.ByValue): ClarityException = FfiConverterTypeClarityError.lift(error_buf)
    }
}
