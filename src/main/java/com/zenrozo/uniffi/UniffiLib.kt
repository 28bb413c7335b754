/*
 * Declares the native entry points of the clarityos_mobile_bridge library as a JNA interface and
 * loads that library once, lazily, through INSTANCE. Loading first opens the library under the
 * IntegrityCheckingUniffiLib interface to run the contract-version and checksum checks, and only
 * after both return is it loaded again as UniffiLib. The functions fall into three groups: the
 * bridge's own operations, RustBuffer management, and one set of poll, cancel, free and complete
 * functions per result type for Long-handle futures. Calls that report failure take a
 * UniffiRustCallStatus last, which JNA reads back after the call returns.
 */
package com.zenrozo.uniffi

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/**
 * JNA Library interface for UniFFI-generated functions.
 *
 * Do not reference this directly — use the top-level wrapper functions instead.
 */
internal interface UniffiLib : Library {
    companion object {
        /**
         * by lazy synchronizes initialization by default, so concurrent first callers load the
         * library only once; if the initializer throws, the exception reaches that caller and the
         * next access runs the initializer again.
         */
        internal val INSTANCE: UniffiLib by lazy {
            val libName = com.zenrozo.uniffi.findLibraryName(componentName = "clarityos_mobile_bridge")
            // Load the library with integrity checking enabled
            val lib = Native.load(libName, IntegrityCheckingUniffiLib::class.java)

            // Verify library integrity and contract using this library instance
            com.zenrozo.uniffi.uniffiCheckContractApiVersion(lib)
            // If either check throws, the Native.load below is never reached, so no UniffiLib
            // instance is produced from a library that failed them.
            com.zenrozo.uniffi.uniffiCheckApiChecksums(lib)
            // Load the actual functional library
            Native.load<UniffiLib>(libName, UniffiLib::class.java)
        }
    }

    /**
     * JNA binds each method to the native symbol of the same name, so these names must match the
     * library's exports exactly; parameter names are ignored and only order and types count. This
     * one takes no status argument and returns a Long, the same type the rust_future functions
     * accept as a handle.
     */
    fun uniffi_clarityos_mobile_bridge_fn_func_check_for_changes(`vaultPath`: RustBuffer.ByValue
    ): Long
    /**
     * RustBuffer.ByValue arguments are passed as struct copies; with no return type, failure can
     * only show up in uniffi_out_err.
     */
    fun uniffi_clarityos_mobile_bridge_fn_func_delete_file(`vaultPath`: RustBuffer.ByValue,
        `relPath`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    )
    /**
     * The result arrives as a raw Byte, not a Kotlin Boolean, so the caller has to convert it.
     */
    fun uniffi_clarityos_mobile_bridge_fn_func_is_unlocked(uniffi_out_err: UniffiRustCallStatus
    ): Byte
    /**
     * Nothing in this interface releases the returned buffer;
     * ffi_clarityos_mobile_bridge_rustbuffer_free below is the function that takes one.
     */
    fun uniffi_clarityos_mobile_bridge_fn_func_list_files(`vaultPath`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_clarityos_mobile_bridge_fn_func_lock(uniffi_out_err: UniffiRustCallStatus
    ): Unit
    fun uniffi_clarityos_mobile_bridge_fn_func_read_file(`vaultPath`: RustBuffer.ByValue,
        `relPath`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_clarityos_mobile_bridge_fn_func_save_sync_config(`vaultPath`: RustBuffer.ByValue,
        `config`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    )
    fun uniffi_clarityos_mobile_bridge_fn_func_sync_now(`vaultPath`: RustBuffer.ByValue
    ): Long
    /**
     * Unlike unlock_with_key below, this takes no status argument and returns a Long handle.
     */
    fun uniffi_clarityos_mobile_bridge_fn_func_unlock(`vaultPath`: RustBuffer.ByValue,
        `passphrase`: RustBuffer.ByValue,
    ): Long
    fun uniffi_clarityos_mobile_bridge_fn_func_unlock_with_key(`masterKeyHex`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * JNA passes arguments by position, so the three buffers and the trailing status must stay in
     * the native signature's order.
     */
    fun uniffi_clarityos_mobile_bridge_fn_func_write_file(`vaultPath`: RustBuffer.ByValue,
        `relPath`: RustBuffer.ByValue,
        `data`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    )
    /**
     * Each of the four rustbuffer functions takes a status argument; size is passed as a 64-bit
     * Long.
     */
    fun ffi_clarityos_mobile_bridge_rustbuffer_alloc(`size`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun ffi_clarityos_mobile_bridge_rustbuffer_from_bytes(`bytes`: ForeignBytes.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * The buffer goes by value, so the caller's own struct keeps its old fields after the call and
     * nothing here marks it as freed.
     */
    fun ffi_clarityos_mobile_bridge_rustbuffer_free(`buf`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * Also by value: the native side cannot update the caller's struct, so the caller has to
     * continue with the returned RustBuffer rather than the one it passed in.
     */
    fun ffi_clarityos_mobile_bridge_rustbuffer_reserve(`buf`: RustBuffer.ByValue,
        `additional`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Each result type gets four functions sharing one Long handle: poll takes the callback plus a
     * callbackData value that native code hands back to it, cancel and free take only the handle,
     * and complete is the only one with a status argument, so only it reports errors.
     */
    fun ffi_clarityos_mobile_bridge_rust_future_poll_u8(`handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    fun ffi_clarityos_mobile_bridge_rust_future_cancel_u8(`handle`: Long,
    ): Unit
    fun ffi_clarityos_mobile_bridge_rust_future_free_u8(`handle`: Long,
    ): Unit
    /**
     * Unsigned Rust widths map onto same-width signed JVM types with the bits unchanged, so a u8
     * result of 200 arrives here as the Byte -56.
     */
    fun ffi_clarityos_mobile_bridge_rust_future_complete_u8(`handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    fun ffi_clarityos_mobile_bridge_rust_future_poll_i8(`handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    fun ffi_clarityos_mobile_bridge_rust_future_cancel_i8(`handle`: Long,
    ): Unit
    fun ffi_clarityos_mobile_bridge_rust_future_free_i8(`handle`: Long,
    ): Unit
    fun ffi_clarityos_mobile_bridge_rust_future_complete_i8(`handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    fun ffi_clarityos_mobile_bridge_rust_future_poll_u16(`handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    fun ffi_clarityos_mobile_bridge_rust_future_cancel_u16(`handle`: Long,
    ): Unit
    fun ffi_clarityos_mobile_bridge_rust_future_free_u16(`handle`: Long,
    ): Unit
    fun ffi_clarityos_mobile_bridge_rust_future_complete_u16(`handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Short
    fun ffi_clarityos_mobile_bridge_rust_future_poll_i16(`handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    fun ffi_clarityos_mobile_bridge_rust_future_cancel_i16(`handle`: Long,
    ): Unit
    fun ffi_clarityos_mobile_bridge_rust_future_free_i16(`handle`: Long,
    ): Unit
    fun ffi_clarityos_mobile_bridge_rust_future_complete_i16(`handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Short
    fun ffi_clarityos_mobile_bridge_rust_future_poll_u32(`handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    fun ffi_clarityos_mobile_bridge_rust_future_cancel_u32(`handle`: Long,
    ): Unit
    fun ffi_clarityos_mobile_bridge_rust_future_free_u32(`handle`: Long,
    ): Unit
    /**
     * u32 comes back as Int, so 3,000,000,000 arrives as -1,294,967,296.
     */
    fun ffi_clarityos_mobile_bridge_rust_future_complete_u32(`handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Int
    fun ffi_clarityos_mobile_bridge_rust_future_poll_i32(`handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    fun ffi_clarityos_mobile_bridge_rust_future_cancel_i32(`handle`: Long,
    ): Unit
    fun ffi_clarityos_mobile_bridge_rust_future_free_i32(`handle`: Long,
    ): Unit
    fun ffi_clarityos_mobile_bridge_rust_future_complete_i32(`handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Int
    fun ffi_clarityos_mobile_bridge_rust_future_poll_u64(`handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    fun ffi_clarityos_mobile_bridge_rust_future_cancel_u64(`handle`: Long,
    ): Unit
    fun ffi_clarityos_mobile_bridge_rust_future_free_u64(`handle`: Long,
    ): Unit
    /**
     * u64 and i64 both return Long; only values above Long.MAX_VALUE read as negative.
     */
    fun ffi_clarityos_mobile_bridge_rust_future_complete_u64(`handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long
    fun ffi_clarityos_mobile_bridge_rust_future_poll_i64(`handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    fun ffi_clarityos_mobile_bridge_rust_future_cancel_i64(`handle`: Long,
    ): Unit
    fun ffi_clarityos_mobile_bridge_rust_future_free_i64(`handle`: Long,
    ): Unit
    fun ffi_clarityos_mobile_bridge_rust_future_complete_i64(`handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long
    fun ffi_clarityos_mobile_bridge_rust_future_poll_f32(`handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    fun ffi_clarityos_mobile_bridge_rust_future_cancel_f32(`handle`: Long,
    ): Unit
    fun ffi_clarityos_mobile_bridge_rust_future_free_f32(`handle`: Long,
    ): Unit
    fun ffi_clarityos_mobile_bridge_rust_future_complete_f32(`handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Float
    fun ffi_clarityos_mobile_bridge_rust_future_poll_f64(`handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    fun ffi_clarityos_mobile_bridge_rust_future_cancel_f64(`handle`: Long,
    ): Unit
    fun ffi_clarityos_mobile_bridge_rust_future_free_f64(`handle`: Long,
    ): Unit
    fun ffi_clarityos_mobile_bridge_rust_future_complete_f64(`handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Double
    fun ffi_clarityos_mobile_bridge_rust_future_poll_pointer(`handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    fun ffi_clarityos_mobile_bridge_rust_future_cancel_pointer(`handle`: Long,
    ): Unit
    fun ffi_clarityos_mobile_bridge_rust_future_free_pointer(`handle`: Long,
    ): Unit
    /**
     * Declared Pointer? because JNA returns null when the native pointer is null.
     */
    fun ffi_clarityos_mobile_bridge_rust_future_complete_pointer(`handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Pointer?
    fun ffi_clarityos_mobile_bridge_rust_future_poll_rust_buffer(`handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    fun ffi_clarityos_mobile_bridge_rust_future_cancel_rust_buffer(`handle`: Long,
    ): Unit
    fun ffi_clarityos_mobile_bridge_rust_future_free_rust_buffer(`handle`: Long,
    ): Unit
    /**
     * As with list_files, the returned buffer is not freed by anything in this interface.
     */
    fun ffi_clarityos_mobile_bridge_rust_future_complete_rust_buffer(`handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun ffi_clarityos_mobile_bridge_rust_future_poll_void(`handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    fun ffi_clarityos_mobile_bridge_rust_future_cancel_void(`handle`: Long,
    ): Unit
    fun ffi_clarityos_mobile_bridge_rust_future_free_void(`handle`: Long,
    ): Unit
    /**
     * The void family's complete returns nothing, so its status argument is its only output.
     */
    fun ffi_clarityos_mobile_bridge_rust_future_complete_void(`handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    
}
