package com.zenrozo

import android.util.Base64
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.zenrozo.Bridge.await
import com.zenrozo.stubs.FolderDocumentsProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SafVaultTest {
    @get:Rule val temp = TemporaryFolder()
    private val bridge = Bridge.module()
    private val tree by lazy { FolderDocumentsProvider.serve(temp.root).toString() }

    private fun write(relPath: String, text: String) = Bridge.writeText(bridge, tree, relPath, text)

    private fun read(relPath: String) = await { bridge.readFile(tree, relPath, it) }

    @Test
    fun writeCreatesTheFolderAndARewriteTruncatesInPlace() {
        assertEquals(Settled(null), write("a/b.md", "a longer first version"))
        assertEquals(Settled(null), write("a/b.md", "short"))
        assertEquals(listOf("b.md"), File(temp.root, "a").list()!!.toList())
        assertEquals("short", String(Base64.decode(read("a/b.md").value as String, Base64.DEFAULT)))
        assertEquals("CLARITY_FILE_NOT_FOUND", read("a/none.md").code)
        assertEquals("CLARITY_FILE_NOT_FOUND", read("x/b.md").code)
    }

    @Test
    fun listHashAndDeleteFiles() {
        write("a/b.md", "x")
        write("c.md", "y")
        write(".clarity/sync.key", "{}")
        val listed = (await { bridge.listFiles(tree, it) }.value as ReadableArray).toArrayList()
        assertEquals(setOf("a/b.md", "c.md", ".clarity/sync.key"), listed.toSet())
        val hashes = (await { bridge.hashAllFiles(tree, it) }.value as ReadableMap).toHashMap()
        assertEquals(setOf("a/b.md", "c.md"), hashes.keys)
        assertEquals("sha256:2d711642b726b04401627ca9fbac32f5c8530fb1903cc4db02258717921a4881", hashes["a/b.md"])
        assertEquals(Settled(null), await { bridge.deleteFile(tree, "c.md", it) })
        assertFalse(File(temp.root, "c.md").exists())
    }

    @Test
    fun deleteVaultEmptiesTheTreeAndKeepsItsRoot() {
        write("a/b.md", "x")
        write("c.md", "y")
        await { bridge.deleteVault(tree, it) }
        assertTrue(temp.root.isDirectory)
        assertEquals(0, temp.root.list()!!.size)
    }

    @Test
    fun migrateCopiesTheTreeIntoTheAppVaultThatUnlockUses() {
        write("ideas/deep/n.md", "note")
        val appVault = File(RuntimeEnvironment.getApplication().filesDir, "vault").absolutePath
        assertEquals(Settled(appVault), await { bridge.migrateVaultFromSaf(tree, it) })
        assertEquals("note", File(appVault, "ideas/deep/n.md").readText())
        assertEquals(Settled(appVault), await { bridge.unlock(tree, "pw", it) })
    }
}
