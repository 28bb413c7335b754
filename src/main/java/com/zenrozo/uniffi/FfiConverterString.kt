package com.zenrozo.uniffi

import java.nio.ByteBuffer

/**
 * Passed on its own, a string is a RustBuffer of just its UTF-8 bytes. Inside another buffer it
 * is an i32 byte length followed by the bytes.
 */
public object FfiConverterString : FfiConverter<String, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue): String {
        try {
            val bytes = ByteArray(value.len.toInt())
            value.asByteBuffer()?.get(bytes)
            return bytes.toString(Charsets.UTF_8)
        } finally {
            RustBuffer.free(value)
        }
    }

    override fun read(buf: ByteBuffer): String = FfiConverterByteArray.read(buf).toString(Charsets.UTF_8)

    override fun lower(value: String): RustBuffer.ByValue {
        val bytes = value.toByteArray(Charsets.UTF_8)
        val rbuf = RustBuffer.alloc(bytes.size.toULong())
        rbuf.asByteBuffer()!!.put(bytes)
        return rbuf
    }

    override fun allocationSize(value: String): ULong = FfiConverterByteArray.allocationSize(value.toByteArray(Charsets.UTF_8))

    override fun write(value: String, buf: ByteBuffer) {
        FfiConverterByteArray.write(value.toByteArray(Charsets.UTF_8), buf)
    }
}
