package com.zenrozo.uniffi

/**
 * A converter whose FFI type is a RustBuffer holding the value written by write. lift frees the
 * buffer after reading it, and lower allocates one of exactly allocationSize bytes.
 */
public interface FfiConverterRustBuffer<KotlinType> : FfiConverter<KotlinType, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue): KotlinType {
        try {
            val buf = value.asByteBuffer()!!
            val item = read(buf)
            if (buf.hasRemaining()) {
                throw RuntimeException("junk remaining in buffer after lifting, something is very wrong!!")
            }
            return item
        } finally {
            RustBuffer.free(value)
        }
    }

    override fun lower(value: KotlinType): RustBuffer.ByValue {
        val rbuf = RustBuffer.alloc(allocationSize(value))
        val buf = rbuf.asByteBuffer()!!
        write(value, buf)
        rbuf.len = buf.position().toLong()
        return rbuf
    }
}
