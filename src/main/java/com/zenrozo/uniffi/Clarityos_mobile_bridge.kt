/*
 * Binds Kotlin to functions of a native Rust library loaded through JNA: each public function
 * lowers its arguments with FfiConverter objects, calls an entry point on UniffiLib.INSTANCE, and
 * lifts the native result back into a Kotlin value. Synchronous calls hand a UniffiRustCallStatus
 * to the native side, and uniffiCheckCallStatus reads it afterwards, throwing the handler's
 * exception or an InternalException. Async calls go through uniffiRustCallAsync, which parks each
 * coroutine continuation in uniffiContinuationHandleMap under a handle, polls until ready,
 * completes the future and then frees it. uniffiCheckContractApiVersion and
 * uniffiCheckApiChecksums reject a library whose contract version or per-function checksums differ
 * from values fixed here.
 */
package com.zenrozo.uniffi

import com.sun.jna.Library
import com.sun.jna.Native

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

// Rust call status codes
const val UNIFFI_CALL_SUCCESS: Byte = 0
/**
 * A declared error: error_buf holds a serialized error that the caller's error handler lifts.
 */
const val UNIFFI_CALL_ERROR: Byte = 1
/**
 * Also set on the Kotlin side when a callback throws; error_buf then carries the exception's
 * toString() text.
 */
const val UNIFFI_CALL_UNEXPECTED_ERROR: Byte = 2

// Poll results of a Rust future
const val UNIFFI_RUST_FUTURE_POLL_READY: Byte = 0
/**
 * Any poll result other than READY makes uniffiRustCallAsync suspend and poll again.
 */
const val UNIFFI_RUST_FUTURE_POLL_MAYBE_READY: Byte = 1

/**
 * Runs callback with a fresh status record, then checks that record before returning, so the
 * callback's value is only handed back when the status reports success; otherwise the check
 * throws.
 */
private fun <U, E : Exception> uniffiRustCallWithError(
  errorHandler: UniffiRustCallStatusErrorHandler<E>,
  callback: (UniffiRustCallStatus) -> U,
): U {
  var status = UniffiRustCallStatus()
  val returnValue = callback(status)
  uniffiCheckCallStatus(errorHandler, status)
  return returnValue
}

// Check UniffiRustCallStatus and throw an error if the call wasn't successful
internal fun <E : Exception> uniffiCheckCallStatus(
  errorHandler: UniffiRustCallStatusErrorHandler<E>,
  status: UniffiRustCallStatus,
) {
  if (status.isSuccess()) {
    return
  } else if (status.isError()) {
    throw errorHandler.lift(status.error_buf)
  } else if (status.isPanic()) {
    // An empty buffer means no message was sent, so a fixed text is used instead of lifting zero
    // bytes.
    if (status.error_buf.len > 0) {
      throw InternalException(FfiConverterString.lift(status.error_buf))
    } else {
      throw InternalException("Rust panic")
    }
  } else {
    throw InternalException("Unknown rust call status: $status.code")
  }
}

/**
 * For functions with no declared error type; the status check is the same as in
 * uniffiRustCallWithError.
 */
private fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U =
  uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)

// Runs a Kotlin call made on behalf of Rust and reports any exception as an unexpected error.
internal inline fun <T> uniffiTraitInterfaceCall(
  callStatus: UniffiRustCallStatus,
  makeCall: () -> T,
  writeReturn: (T) -> Unit,
) {
  // Only Exception is caught, so Errors such as OutOfMemoryError propagate; on success callStatus
  // is left untouched.
  try {
    writeReturn(makeCall())
  } catch (e: Exception) {
    callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
    callStatus.error_buf = FfiConverterString.lower(e.toString())
  }
}

// Like uniffiTraitInterfaceCall, but exceptions of type E are lowered as declared errors.
internal inline fun <T, reified E : Throwable> uniffiTraitInterfaceCallWithError(
  callStatus: UniffiRustCallStatus,
  makeCall: () -> T,
  writeReturn: (T) -> Unit,
  lowerError: (E) -> RustBuffer.ByValue,
) {
  try {
    writeReturn(makeCall())
  } catch (e: Exception) {
    // E is reified, so this runtime type check works inside the generic function.
    if (e is E) {
      callStatus.code = UNIFFI_CALL_ERROR
      callStatus.error_buf = lowerError(e)
    } else {
      callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
      callStatus.error_buf = FfiConverterString.lower(e.toString())
    }
  }
}

// Pending continuations of async calls, keyed by the handle passed to Rust.
internal val uniffiContinuationHandleMap = UniffiHandleMap<CancellableContinuation<Byte>>()

/**
 * The system property uniffi.component.<componentName>.libraryOverride, when set, replaces the
 * default library name; with componentName "x" the key is uniffi.component.x.libraryOverride.
 */
@Synchronized
internal fun findLibraryName(componentName: String): String {
  val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
  if (libOverride != null) {
    return libOverride
  }
  return "clarityos_mobile_bridge"
}

/**
 * JNA maps the bare name to a platform file name, such as a lib-prefixed .so file on Linux or
 * Android.
 */
private inline fun <reified Lib : Library> loadIndirect(componentName: String): Lib =
  Native.load<Lib>(findLibraryName(componentName), Lib::class.java)

/**
 * Both numbers must match exactly; a mismatch means the library was built against a different
 * binding contract, and the check throws before any other call is made.
 */
internal fun uniffiCheckContractApiVersion(lib: IntegrityCheckingUniffiLib) {
  // Get the bindings contract version from our ComponentInterface
  val bindings_contract_version = 29
  // Get the scaffolding contract version by calling the into the dylib
  val scaffolding_contract_version = lib.ffi_clarityos_mobile_bridge_uniffi_contract_version()
  if (bindings_contract_version != scaffolding_contract_version) {
    throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
  }
}

@Suppress("UNUSED_PARAMETER")
internal fun uniffiCheckApiChecksums(lib: IntegrityCheckingUniffiLib) {
  // Each function's checksum reported by the library is compared with a value fixed in these
  // bindings; the first mismatch throws, so a library whose function signatures differ is rejected
  // up front.
  if (lib.uniffi_clarityos_mobile_bridge_checksum_func_check_for_changes() != 49746.toShort()) {
    throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
  }
  if (lib.uniffi_clarityos_mobile_bridge_checksum_func_delete_file() != 54864.toShort()) {
    throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
  }
  if (lib.uniffi_clarityos_mobile_bridge_checksum_func_is_unlocked() != 56663.toShort()) {
    throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
  }
  if (lib.uniffi_clarityos_mobile_bridge_checksum_func_list_files() != 34796.toShort()) {
    throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
  }
  if (lib.uniffi_clarityos_mobile_bridge_checksum_func_lock() != 54568.toShort()) {
    throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
  }
  if (lib.uniffi_clarityos_mobile_bridge_checksum_func_read_file() != 27707.toShort()) {
    throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
  }
  if (lib.uniffi_clarityos_mobile_bridge_checksum_func_save_sync_config() != 12303.toShort()) {
    throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
  }
  if (lib.uniffi_clarityos_mobile_bridge_checksum_func_sync_now() != 46080.toShort()) {
    throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
  }
  if (lib.uniffi_clarityos_mobile_bridge_checksum_func_unlock() != 16199.toShort()) {
    throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
  }
  if (lib.uniffi_clarityos_mobile_bridge_checksum_func_unlock_with_key() != 59885.toShort()) {
    throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
  }
  if (lib.uniffi_clarityos_mobile_bridge_checksum_func_write_file() != 19728.toShort()) {
    throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
  }
}

// Forces the native library to be loaded and checked.
fun uniffiEnsureInitialized() {
  // Only reading the property matters; its value is discarded.
  UniffiLib.INSTANCE
}

// Drives a Rust future to completion:
// 1. Kotlin calls the poll_func, passing the future handle and a continuation callback.
// 2. Polling repeats until Rust reports the future as ready.
// 3. Kotlin calls the complete_func to get the result and lifts it.
// 4. Finally, Kotlin calls the free_func to release the future.
internal suspend fun <T, F, E : Exception> uniffiRustCallAsync(
  rustFuture: Long,
  pollFunc: (Long, UniffiRustFutureContinuationCallback, Long) -> Unit,
  completeFunc: (Long, UniffiRustCallStatus) -> F,
  freeFunc: (Long) -> Unit,
  liftFunc: (F) -> T,
  errorHandler: UniffiRustCallStatusErrorHandler<E>,
): T {
  // Each loop pass suspends, stores the continuation in the handle map and gives its handle to
  // pollFunc; the Byte the continuation is resumed with becomes pollResult.
  try {
    do {
      val pollResult =
        suspendCancellableCoroutine<Byte> { continuation ->
          pollFunc(
            rustFuture,
            uniffiRustFutureContinuationCallbackImpl,
            uniffiContinuationHandleMap.insert(continuation),
          )
        }
    } while (pollResult != UNIFFI_RUST_FUTURE_POLL_READY)

    // completeFunc fills the status record; an error status throws before liftFunc runs.
    return liftFunc(
      uniffiRustCallWithError(errorHandler) { status ->
        completeFunc(rustFuture, status)
      },
    )
  } finally {
    // Runs on success, on error and on cancellation, so the future is released once per call.
    freeFunc(rustFuture)
  }
}

/**
 * Calls destroy even when block throws; a null receiver skips destroy, and exceptions from destroy
 * are swallowed so they cannot replace block's result or exception.
 */
inline fun <T : Disposable?, R> T.use(block: (T) -> R): R =
  try {
    block(this)
  } finally {
    try {
      // N.B. our implementation is on the nullable type `Disposable?`.
      this?.destroy()
    } catch (e: Throwable) {
      // swallow
    }
  }

// Public interface members begin here.

@Throws(ClarityException::class)
suspend fun `checkForChanges`(`vaultPath`: kotlin.String): kotlin.Boolean =
  uniffiRustCallAsync(
    UniffiLib.INSTANCE.uniffi_clarityos_mobile_bridge_fn_func_check_for_changes(FfiConverterString.lower(`vaultPath`)),
    { future, callback, continuation -> UniffiLib.INSTANCE.ffi_clarityos_mobile_bridge_rust_future_poll_i8(future, callback, continuation) },
    { future, continuation -> UniffiLib.INSTANCE.ffi_clarityos_mobile_bridge_rust_future_complete_i8(future, continuation) },
    { future -> UniffiLib.INSTANCE.ffi_clarityos_mobile_bridge_rust_future_free_i8(future) },
    // lift function
    { FfiConverterBoolean.lift(it) },
    // Error FFI converter
    ClarityException.ErrorHandler,
  )

/**
 * Both strings are lowered in argument order, and a ClarityException is thrown when the status
 * reports a declared error.
 */
@Throws(ClarityException::class)
fun `deleteFile`(
  `vaultPath`: kotlin.String,
  `relPath`: kotlin.String,
) = uniffiRustCallWithError(ClarityException.ErrorHandler) { _status ->
  UniffiLib.INSTANCE.uniffi_clarityos_mobile_bridge_fn_func_delete_file(
    FfiConverterString.lower(`vaultPath`),
    FfiConverterString.lower(`relPath`),
    _status,
  )
}

/**
 * Uses uniffiRustCall because no ClarityException is declared; the native byte result is turned
 * into a Boolean by FfiConverterBoolean.
 */
fun `isUnlocked`(): kotlin.Boolean =
  FfiConverterBoolean.lift(
    uniffiRustCall { _status ->
      UniffiLib.INSTANCE.uniffi_clarityos_mobile_bridge_fn_func_is_unlocked(_status)
    },
  )

/**
 * The native call returns a buffer that FfiConverterSequenceString decodes into the list.
 */
@Throws(ClarityException::class)
fun `listFiles`(`vaultPath`: kotlin.String): List<kotlin.String> =
  FfiConverterSequenceString.lift(
    uniffiRustCallWithError(ClarityException.ErrorHandler) { _status ->
      UniffiLib.INSTANCE.uniffi_clarityos_mobile_bridge_fn_func_list_files(FfiConverterString.lower(`vaultPath`), _status)
    },
  )

/**
 * No arguments and no declared error type, so only the status check runs after the call.
 */
fun `lock`() =
  uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_clarityos_mobile_bridge_fn_func_lock(_status)
  }

/**
 * The returned buffer is lifted into a ByteArray only after the status check passes.
 */
@Throws(ClarityException::class)
fun `readFile`(
  `vaultPath`: kotlin.String,
  `relPath`: kotlin.String,
): kotlin.ByteArray =
  FfiConverterByteArray.lift(
    uniffiRustCallWithError(ClarityException.ErrorHandler) { _status ->
      UniffiLib.INSTANCE.uniffi_clarityos_mobile_bridge_fn_func_read_file(
        FfiConverterString.lower(`vaultPath`),
        FfiConverterString.lower(`relPath`),
        _status,
      )
    },
  )

/**
 * config is serialized by FfiConverterTypeR2ConfigFfi before crossing into native code.
 */
@Throws(ClarityException::class)
fun `saveSyncConfig`(
  `vaultPath`: kotlin.String,
  `config`: R2ConfigFfi,
) = uniffiRustCallWithError(ClarityException.ErrorHandler) { _status ->
  UniffiLib.INSTANCE.uniffi_clarityos_mobile_bridge_fn_func_save_sync_config(
    FfiConverterString.lower(`vaultPath`),
    FfiConverterTypeR2ConfigFfi.lower(`config`),
    _status,
  )
}

/**
 * Uses the rust_buffer family of poll, complete and free functions, matching a result lifted from
 * a buffer; checkForChanges uses the i8 family and unlock the void family.
 */
@Throws(ClarityException::class)
suspend fun `syncNow`(`vaultPath`: kotlin.String): SyncReportFfi =
  uniffiRustCallAsync(
    UniffiLib.INSTANCE.uniffi_clarityos_mobile_bridge_fn_func_sync_now(FfiConverterString.lower(`vaultPath`)),
    { future, callback, continuation -> UniffiLib.INSTANCE.ffi_clarityos_mobile_bridge_rust_future_poll_rust_buffer(future, callback, continuation) },
    { future, continuation -> UniffiLib.INSTANCE.ffi_clarityos_mobile_bridge_rust_future_complete_rust_buffer(future, continuation) },
    { future -> UniffiLib.INSTANCE.ffi_clarityos_mobile_bridge_rust_future_free_rust_buffer(future) },
    // lift function
    { FfiConverterTypeSyncReportFfi.lift(it) },
    // Error FFI converter
    ClarityException.ErrorHandler,
  )

/**
 * The void future yields no value, so the lift step just returns Unit.
 */
@Throws(ClarityException::class)
suspend fun `unlock`(
  `vaultPath`: kotlin.String,
  `passphrase`: kotlin.String,
) = uniffiRustCallAsync(
  UniffiLib.INSTANCE.uniffi_clarityos_mobile_bridge_fn_func_unlock(
    FfiConverterString.lower(`vaultPath`),
    FfiConverterString.lower(`passphrase`),
  ),
  { future, callback, continuation ->
    UniffiLib.INSTANCE.ffi_clarityos_mobile_bridge_rust_future_poll_void(future, callback, continuation)
  },
  { future, continuation ->
    UniffiLib.INSTANCE.ffi_clarityos_mobile_bridge_rust_future_complete_void(future, continuation)
  },
  { future -> UniffiLib.INSTANCE.ffi_clarityos_mobile_bridge_rust_future_free_void(future) },
  // lift function
  { Unit },
  // Error FFI converter
  ClarityException.ErrorHandler,
)

/**
 * Synchronous, unlike unlock: the key string is lowered and the call returns once the status check
 * passes.
 */
@Throws(ClarityException::class)
fun `unlockWithKey`(`masterKeyHex`: kotlin.String) =
  uniffiRustCallWithError(ClarityException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_clarityos_mobile_bridge_fn_func_unlock_with_key(
      FfiConverterString.lower(`masterKeyHex`),
      _status,
    )
  }

/**
 * data is lowered by FfiConverterByteArray after both path strings, matching the native argument
 * order.
 */
@Throws(ClarityException::class)
fun `writeFile`(
  `vaultPath`: kotlin.String,
  `relPath`: kotlin.String,
  `data`: kotlin.ByteArray,
) = uniffiRustCallWithError(ClarityException.ErrorHandler) { _status ->
  UniffiLib.INSTANCE.uniffi_clarityos_mobile_bridge_fn_func_write_file(
    FfiConverterString.lower(`vaultPath`),
    FfiConverterString.lower(`relPath`),
    FfiConverterByteArray.lower(`data`),
    _status,
  )
}
