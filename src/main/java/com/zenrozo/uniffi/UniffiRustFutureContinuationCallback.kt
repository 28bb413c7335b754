/*
 * Native code calls this with the poll's callbackData and poll result.
 */
package com.zenrozo.uniffi

import com.sun.jna.Callback

internal interface UniffiRustFutureContinuationCallback: Callback {
    @Throws(InternalException::class)
    fun callback(`data`: Long,`pollResult`: Byte,)
}
