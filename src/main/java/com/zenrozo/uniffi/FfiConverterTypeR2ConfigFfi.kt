/*
 * Converts R2ConfigFfi to and from RustBuffer bytes as four strings in the fixed order bucket,
 * accountId, accessKeyId, secretKey. read, write and allocationSize must all keep that same order.
 */
package com.zenrozo.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeR2ConfigFfi: FfiConverterRustBuffer<R2ConfigFfi> {
    override fun read(buf: ByteBuffer): R2ConfigFfi {
        return R2ConfigFfi(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    /**
     * Sums each string's own encoded size, since the record adds no header of its own, so the
     * count matches exactly what write emits.
     */
    override fun allocationSize(value: R2ConfigFfi): ULong = (
            FfiConverterString.allocationSize(value.bucket) +
            FfiConverterString.allocationSize(value.accountId) +
            FfiConverterString.allocationSize(value.accessKeyId) +
            FfiConverterString.allocationSize(value.secretKey)
    )

    override fun write(value: R2ConfigFfi, buf: ByteBuffer) {
        FfiConverterString.write(value.bucket, buf)
        FfiConverterString.write(value.accountId, buf)
        FfiConverterString.write(value.accessKeyId, buf)
        FfiConverterString.write(value.secretKey, buf)
    }
}
