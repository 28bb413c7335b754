/*
 * Converts SyncReportFfi to and from RustBuffer bytes as two unsigned counts, then the conflicts
 * string list, then two more counts. read, write and allocationSize walk the fields in this same
 * order, and the native side must use it too.
 */
package com.zenrozo.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeSyncReportFfi: FfiConverterRustBuffer<SyncReportFfi> {
    override fun read(buf: ByteBuffer): SyncReportFfi {
        return SyncReportFfi(
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterSequenceString.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
        )
    }

    /**
     * Each count costs 4 bytes, so the four counts always take 16 bytes, plus whatever the list
     * converter reports for conflicts.
     */
    override fun allocationSize(value: SyncReportFfi): ULong = (
            FfiConverterUInt.allocationSize(value.uploaded) +
            FfiConverterUInt.allocationSize(value.downloaded) +
            FfiConverterSequenceString.allocationSize(value.conflicts) +
            FfiConverterUInt.allocationSize(value.deletedLocal) +
            FfiConverterUInt.allocationSize(value.deletedRemote)
    )

    override fun write(value: SyncReportFfi, buf: ByteBuffer) {
        FfiConverterUInt.write(value.uploaded, buf)
        FfiConverterUInt.write(value.downloaded, buf)
        FfiConverterSequenceString.write(value.conflicts, buf)
        FfiConverterUInt.write(value.deletedLocal, buf)
        FfiConverterUInt.write(value.deletedRemote, buf)
    }
}
