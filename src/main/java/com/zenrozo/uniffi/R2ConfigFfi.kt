/*
 * Holds the four mutable strings that FfiConverterTypeR2ConfigFfi serializes in declaration order.
 */
package com.zenrozo.uniffi

data class R2ConfigFfi (
    var bucket: kotlin.String,
    var accountId: kotlin.String,
    var accessKeyId: kotlin.String,
    var secretKey: kotlin.String,
) {
    companion object
}
