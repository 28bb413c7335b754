/*
 * Resumes the continuation registered under the callback's data key with the poll result.
 */
package com.zenrozo.uniffi

import kotlin.coroutines.resume

/**
 * A singleton keeps the JNA callback strongly reachable.
 */
internal object uniffiRustFutureContinuationCallbackImpl: UniffiRustFutureContinuationCallback {
    @Throws(InternalException::class)
    override fun callback(`data`: Long, `pollResult`: Byte){
        val continuation = uniffiContinuationHandleMap.remove(data);
        continuation.resume(pollResult);
    }
}
