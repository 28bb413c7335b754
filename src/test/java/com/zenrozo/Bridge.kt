package com.zenrozo

import android.util.Base64
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Promise
import java.lang.reflect.Proxy
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment

/** What a promise settled with: the resolved value, or the rejection's code and message. */
data class Settled(val value: Any?, val code: String? = null, val message: String? = null)

/** Plays React Native's part: the host's context, the module named ClarityBridge, promises. */
object Bridge {
    fun module(): ClarityModule {
        val context = BridgeReactContext(RuntimeEnvironment.getApplication())
        return ClarityPackage().createNativeModules(context).single { it.name == "ClarityBridge" } as ClarityModule
    }

    /** Writes [text] to a vault file as JavaScript does, base64-encoded. */
    fun writeText(module: ClarityModule, vault: String, relPath: String, text: String) =
        await { module.writeFile(vault, relPath, Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP), it) }

    /** Calls [method] with a promise last and waits for it to settle. */
    fun await(method: (Promise) -> Unit): Settled {
        val settled = CompletableFuture<Settled>()
        val promise = Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, m, args ->
            when (m.name) {
                "resolve" -> settled.complete(Settled(args[0]))
                "reject" -> settled.complete(Settled(null, args[0] as? String, args.getOrNull(1) as? String))
            }
            null
        } as Promise
        method(promise)
        return settled.get(60, TimeUnit.SECONDS)
    }
}
