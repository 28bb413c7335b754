package com.zenrozo.uniffi

data class SyncReportFfi (
    var uploaded: kotlin.UInt,
    var downloaded: kotlin.UInt,
    var conflicts: List<kotlin.String>,
    var deletedLocal: kotlin.UInt,
    var deletedRemote: kotlin.UInt,
)
