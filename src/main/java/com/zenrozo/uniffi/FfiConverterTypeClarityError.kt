package com.zenrozo.uniffi

import java.nio.ByteBuffer

/**
 * Encodes ClarityException as a 4-byte variant tag (1 to 4) followed by that variant's fields.
 * read, write and allocationSize must all use the same numbering.
 */
public object FfiConverterTypeClarityError : FfiConverterRustBuffer<ClarityException> {
    override fun read(buf: ByteBuffer): ClarityException {
        
            // An unknown tag throws, because the bytes that follow cannot be interpreted without
            // knowing the variant.
            return when (buf.getInt()) {
                1 -> ClarityException.NotUnlocked()
            2 -> ClarityException.WrongPassphrase()
            3 -> ClarityException.Io(FfiConverterString.read(buf),
                )
            4 -> ClarityException.Sync(FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
        
    }

    /**
     * Must match write byte for byte: 4 for the tag, plus the encoded msg for Io and Sync.
     */
    override fun allocationSize(value: ClarityException): ULong {
        return when(value) {
            is ClarityException.NotUnlocked -> (
                4UL
            )
            is ClarityException.WrongPassphrase -> (
                4UL
            )
            is ClarityException.Io -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.msg)
            )
            is ClarityException.Sync -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.msg)
            )
        }
    }

    override fun write(value: ClarityException, buf: ByteBuffer) {
        when(value) {
            is ClarityException.NotUnlocked -> {
                buf.putInt(1)
                Unit
            }
            is ClarityException.WrongPassphrase -> {
                buf.putInt(2)
                Unit
            }
            is ClarityException.Io -> {
                buf.putInt(3)
                FfiConverterString.write(value.msg, buf)
                Unit
            }
            is ClarityException.Sync -> {
                buf.putInt(4)
                FfiConverterString.write(value.msg, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression which will fail to compile if a new variant is added */ }
    }


}
