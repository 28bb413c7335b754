package com.zenrozo.uniffi

import com.sun.jna.Library

/**
 * JNA binds each method by its exact name, so renaming one breaks the native symbol lookup.
 */
public interface IntegrityCheckingUniffiLib : Library {

    public fun uniffi_clarityos_mobile_bridge_checksum_func_check_for_changes(
    ): Short

    public fun uniffi_clarityos_mobile_bridge_checksum_func_delete_file(
    ): Short

    public fun uniffi_clarityos_mobile_bridge_checksum_func_is_unlocked(
    ): Short

    public fun uniffi_clarityos_mobile_bridge_checksum_func_list_files(
    ): Short

    public fun uniffi_clarityos_mobile_bridge_checksum_func_lock(
    ): Short

    public fun uniffi_clarityos_mobile_bridge_checksum_func_read_file(
    ): Short

    public fun uniffi_clarityos_mobile_bridge_checksum_func_save_sync_config(
    ): Short

    public fun uniffi_clarityos_mobile_bridge_checksum_func_sync_now(
    ): Short

    public fun uniffi_clarityos_mobile_bridge_checksum_func_unlock(
    ): Short

    public fun uniffi_clarityos_mobile_bridge_checksum_func_unlock_with_key(
    ): Short

    public fun uniffi_clarityos_mobile_bridge_checksum_func_write_file(
    ): Short

    /**
     * Unlike the checksum functions, this returns a 32-bit value (u32 in Rust), and the declared
     * type must stay in step with the native return value.
     */
    public fun ffi_clarityos_mobile_bridge_uniffi_contract_version(
    ): Int
}
