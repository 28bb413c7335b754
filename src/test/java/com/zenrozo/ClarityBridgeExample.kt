package com.zenrozo

import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.zenrozo.stubs.FolderDocumentsProvider
import com.zenrozo.stubs.R2StandIn
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: plays the React Native host and no more. It takes ClarityBridge from the package and
 * calls the @ReactMethod named by each call of -Dcalls (JSON), as the bridge does for JavaScript,
 * printing what each promise settles with. -Dsaf.folder serves a folder as a content:// tree.
 * Run: mvn test -Dtest=ClarityBridgeExample -Dcalls='[["unlock","/tmp/v","pw"],["listFiles","/tmp/v"]]'
 */
@RunWith(RobolectricTestRunner::class)
class ClarityBridgeExample {
    @Test
    fun run() {
        val bridge = Bridge.module()
        val r2 = R2StandIn.start()
        System.getProperty("saf.folder")?.let { println("SAF tree URI: " + FolderDocumentsProvider.serve(File(it).apply { mkdirs() })) }
        val calls = JSONArray(System.getProperty("calls") ?: "[]")
        for (i in 0 until calls.length()) {
            val call = calls.getJSONArray(i)
            val name = call.getString(0)
            val args = (1 until call.length()).map { n ->
                val arg = call.get(n)
                if (arg is JSONObject) JavaOnlyMap.of(*arg.keys().asSequence().flatMap { sequenceOf(it, arg.get(it)) }.toList().toTypedArray()) else arg
            }
            if (name == "saveSyncConfig" && r2) (args[1] as ReadableMap).getString("bucket")?.let { R2StandIn.createBucket(it) }
            val method = ClarityModule::class.java.methods.single { it.name == name && it.isAnnotationPresent(ReactMethod::class.java) }
            val settled = Bridge.await { method.invoke(bridge, *args.toTypedArray(), it) }
            println(if (settled.code == null) "$name -> ${settled.value}" else "$name rejected ${settled.code}: ${settled.message}")
        }
    }
}
