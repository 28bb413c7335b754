package com.zenrozo

import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.zenrozo.Bridge.await
import com.zenrozo.stubs.R2StandIn
import java.io.File
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @get:Rule val temp = TemporaryFolder()
    private val bridge = Bridge.module()
    private val bucket = "notes-" + UUID.randomUUID()

    @Before
    fun startR2() {
        assertTrue(R2StandIn.start())
        R2StandIn.createBucket(bucket)
    }

    // Each vault is a device of its own, unlocked with its own key before it syncs.
    private fun device(name: String, secretKey: String = R2StandIn.SECRET_KEY): String {
        val vault = temp.newFolder(name).path
        await { bridge.unlock(vault, "pw", it) }
        val config = JavaOnlyMap.of("bucket", bucket, "accountId", "acct", "accessKeyId", R2StandIn.ACCESS_KEY_ID, "secretKey", secretKey)
        await { bridge.saveSyncConfig(vault, config, it) }
        return vault
    }

    private fun sync(vault: String): Settled {
        await { bridge.unlock(vault, "pw", it) }
        return await { bridge.syncNow(vault, it) }
    }

    private fun counts(vault: String): List<Any?> {
        val report = sync(vault).value as ReadableMap
        val counts = listOf("uploaded", "downloaded", "deletedLocal", "deletedRemote").map { report.getInt(it) }
        return counts + listOf(report.getArray("conflicts")!!.toArrayList())
    }

    private fun write(vault: String, relPath: String, text: String) = Bridge.writeText(bridge, vault, relPath, text)

    private fun changed(vault: String) = await { bridge.checkForChanges(vault, it) }.value

    @Test
    fun aNoteGoesUpFromOneVaultAndArrivesInTheOther() {
        val (a, b) = device("a") to device("b")
        write(a, "ideas/n.md", "first")
        await { bridge.unlock(a, "pw", it) }
        assertEquals(true, changed(a))
        assertEquals(listOf(1, 0, 0, 0, emptyList<String>()), counts(a))
        assertEquals(false, changed(a))
        assertEquals(listOf(0, 1, 0, 0, emptyList<String>()), counts(b))
        assertEquals("first", File(b, "ideas/n.md").readText())
        assertEquals(listOf(0, 0, 0, 0, emptyList<String>()), counts(b))
    }

    @Test
    fun deletesReachTheOtherSideUnlessItChanged() {
        val (a, b) = device("a") to device("b")
        write(a, "n.md", "1")
        write(a, "m.md", "1")
        sync(a)
        sync(b)
        File(a, "n.md").delete()
        File(a, "m.md").delete()
        write(b, "m.md", "edited on b")
        assertEquals(listOf(0, 0, 0, 2, emptyList<String>()), counts(a))
        assertEquals(listOf(1, 0, 1, 0, emptyList<String>()), counts(b))
        assertFalse(File(b, "n.md").exists())
        assertEquals(listOf(0, 1, 0, 0, emptyList<String>()), counts(a))
    }

    @Test
    fun editsOnBothSidesAreAConflictThatKeepsBoth() {
        val (a, b) = device("a") to device("b")
        write(a, "n.md", "base")
        sync(a)
        sync(b)
        write(a, "n.md", "from a")
        write(b, "n.md", "from b")
        sync(a)
        assertEquals(listOf(0, 0, 0, 0, listOf("n.md")), counts(b))
        assertEquals("from b", File(b, "n.md").readText())
        assertEquals("from a", File(b, "n.md.conflict").readText())
        sync(a)
        assertEquals("from b", File(a, "n.md").readText())
    }

    @Test
    fun syncRejectsWhenLockedForSafUrisAndOnAWrongSecret() {
        val vault = device("a")
        await { bridge.lock(it) }
        assertEquals("CLARITY_SYNC_ERROR", await { bridge.syncNow(vault, it) }.code)
        assertEquals("CLARITY_SYNC_ERROR", await { bridge.checkForChanges(vault, it) }.code)
        assertEquals("CLARITY_ERROR", await { bridge.syncNow("content://com.zenrozo.stubs.documents/tree/root", it) }.code)
        val wrongSecret = sync(device("b", secretKey = "not-the-secret"))
        assertEquals("CLARITY_SYNC_ERROR", wrongSecret.code)
        assertTrue(wrongSecret.message, wrongSecret.message!!.contains("403"))
        await { bridge.unlock(temp.newFolder("c").path, "pw", it) }
        assertEquals("CLARITY_SYNC_ERROR", await { bridge.syncNow(temp.root.path + "/c", it) }.code)
    }
}
