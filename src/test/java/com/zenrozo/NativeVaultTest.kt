package com.zenrozo

import com.facebook.react.bridge.JavaOnlyMap
import com.zenrozo.Bridge.await
import com.zenrozo.uniffi.ClarityException
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeVaultTest {
    @get:Rule val temp = TemporaryFolder()
    private val bridge = Bridge.module()
    private val vault by lazy { temp.root.path }

    private fun isUnlocked() = await { bridge.isUnlocked(it) }.value

    @Test
    fun unlockLockAndWrongPassphrase() {
        assertEquals(Settled(vault), await { bridge.unlock(vault, "correct horse", it) })
        assertEquals(true, isUnlocked())
        await { bridge.lock(it) }
        assertEquals(false, isUnlocked())
        assertEquals("CLARITY_ERROR", await { bridge.unlock(vault, "wrong", it) }.code)
        assertEquals(false, isUnlocked())
        assertEquals(Settled(vault), await { bridge.unlock("file://$vault", "correct horse", it) })
    }

    @Test
    fun restoreSessionTakesA64DigitHexKey() {
        await { bridge.lock(it) }
        assertEquals(Settled(null), await { bridge.restoreSession("ab".repeat(32), it) })
        assertEquals(true, isUnlocked())
        await { bridge.lock(it) }
        assertEquals("CLARITY_ERROR", await { bridge.restoreSession("zz", it) }.code)
        assertEquals(false, isUnlocked())
    }

    @Test
    fun saveSyncConfigNeedsTheKeyEachFieldAndHidesTheSecret() {
        val config = JavaOnlyMap.of("bucket", "notes", "accountId", "acct", "accessKeyId", "AKID", "secretKey", "s3cr3t-value")
        await { bridge.lock(it) }
        assertEquals("CLARITY_ERROR", await { bridge.saveSyncConfig(vault, config, it) }.code)
        await { bridge.unlock(vault, "pw", it) }
        assertEquals(Settled(null), await { bridge.saveSyncConfig(vault, config, it) })
        val keyFile = File(vault, ".clarity/sync.key").readText()
        listOf("s3cr3t-value", "AKID", "acct").forEach { assertFalse(it, keyFile.contains(it)) }
        val noAccount = JavaOnlyMap.of("bucket", "notes", "accessKeyId", "AKID", "secretKey", "s")
        assertEquals(Settled(null, "CLARITY_ERROR", "missing accountId"), await { bridge.saveSyncConfig(vault, noAccount, it) })
    }

    @Test
    fun nativeFileCallsWriteReadListAndDelete() {
        val bytes = "note".toByteArray()
        com.zenrozo.uniffi.writeFile(vault, "ideas/n.md", bytes)
        assertArrayEquals(bytes, com.zenrozo.uniffi.readFile(vault, "ideas/n.md"))
        assertEquals(listOf("ideas/n.md"), com.zenrozo.uniffi.listFiles(vault))
        com.zenrozo.uniffi.deleteFile(vault, "ideas/n.md")
        assertEquals(emptyList<String>(), com.zenrozo.uniffi.listFiles(vault))
        val outside = assertThrows(ClarityException.Io::class.java) { com.zenrozo.uniffi.readFile(vault, "../x") }
        assertEquals("io error: path outside vault: ../x", outside.message)
        assertThrows(ClarityException.Io::class.java) { com.zenrozo.uniffi.readFile(vault, "missing.md") }
    }
}
