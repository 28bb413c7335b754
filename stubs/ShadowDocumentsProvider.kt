// Part of the documents provider stand-in: Robolectric hands a provider the 5-argument query,
// which DocumentsProvider makes final and refuses. This shadow passes it to the Bundle query
// that DocumentsProvider serves.
package com.zenrozo.stubs

import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.provider.DocumentsProvider
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(DocumentsProvider::class)
class ShadowDocumentsProvider {
    @RealObject
    lateinit var realProvider: DocumentsProvider

    @Implementation
    fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? =
        realProvider.query(uri, projection, null as Bundle?, null as CancellationSignal?)
}
