package com.zenrozo.uniffi

import java.nio.ByteBuffer

/**
 * Moves one Kotlin type across the FFI: lift and lower for the value passed directly, read, write
 * and allocationSize for the value inside a RustBuffer.
 */
public interface FfiConverter<KotlinType, FfiType> {
    fun lift(value: FfiType): KotlinType

    fun lower(value: KotlinType): FfiType

    fun read(buf: ByteBuffer): KotlinType

    fun allocationSize(value: KotlinType): ULong

    fun write(value: KotlinType, buf: ByteBuffer)
}
