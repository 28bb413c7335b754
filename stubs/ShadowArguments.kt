// Stand-in for React Native's native maps: Arguments.createMap()/createArray() build maps in
// React Native's native library, which can't load here. This Robolectric shadow returns the
// Java-only map and array of com.facebook.react.bridge instead.
package com.zenrozo.stubs

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Arguments::class)
class ShadowArguments {
    companion object {
        @JvmStatic @Implementation
        fun createMap(): WritableMap = JavaOnlyMap()

        @JvmStatic @Implementation
        fun createArray(): WritableArray = JavaOnlyArray()
    }
}
