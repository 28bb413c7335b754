package com.zenrozo

import android.util.Base64
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.zenrozo.Bridge.await
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FolderVaultTest {
    @get:Rule val temp = TemporaryFolder()
    private val bridge = Bridge.module()
    private val vault by lazy { temp.root.path }

    private fun write(relPath: String, text: String) = Bridge.writeText(bridge, vault, relPath, text)

    @Test
    fun registersAsClarityBridge() {
        assertEquals("ClarityBridge", bridge.name)
    }

    @Test
    fun writeThenReadRoundTripsANoteInANewFolder() {
        val note = "# Idea\nline two\n".toByteArray()
        assertEquals(Settled(null), await { bridge.writeFile(vault, "ideas/a.md", Base64.encodeToString(note, Base64.DEFAULT), it) })
        val read = await { bridge.readFile("file://$vault", "ideas/a.md", it) }
        assertArrayEquals(note, Base64.decode(read.value as String, Base64.DEFAULT))
    }

    @Test
    fun missingFilesAndPathsLeavingTheVaultReject() {
        assertEquals("CLARITY_FILE_NOT_FOUND", await { bridge.readFile(vault, "nope.md", it) }.code)
        assertEquals("CLARITY_ERROR", await { bridge.readFile(vault, "../x", it) }.code)
        assertEquals("CLARITY_ERROR", write("notes/../../x", "hi").code)
        assertFalse(File(temp.root.parentFile, "x").exists())
    }

    @Test
    fun listFilesGivesRelativePathsOfNestedFiles() {
        write("a.md", "1")
        write("ideas/deep/b.md", "2")
        val listed = await { bridge.listFiles(vault, it) }.value as ReadableArray
        assertEquals(setOf("a.md", "ideas/deep/b.md"), listed.toArrayList().toSet())
    }

    @Test
    fun deleteFileRemovesAFileAndResolvesOnAMissingOne() {
        write("a.md", "1")
        assertEquals(Settled(null), await { bridge.deleteFile(vault, "a.md", it) })
        assertFalse(File(vault, "a.md").exists())
        assertEquals(Settled(null), await { bridge.deleteFile(vault, "a.md", it) })
    }

    @Test
    fun ensureVaultFoldersMakesTheStandardFolders() {
        await { bridge.ensureVaultFolders(vault, it) }
        val folders = listOf("feed", "insights", "ideas", "connections", "sparks", "reference", "archive", "daily-logs", ".clarity")
        folders.forEach { assertTrue(it, File(vault, it).isDirectory) }
    }

    @Test
    fun deleteVaultRemovesTheVault() {
        write("ideas/a.md", "1")
        await { bridge.deleteVault(vault, it) }
        assertFalse(File(vault).exists())
    }

    @Test
    fun hashAllFilesHashesEachFileButTheDeviceFiles() {
        write("ideas/a.md", "hello")
        listOf("sync-state.json", "device-id", "sync.key", "session-queue.json").forEach { write(".clarity/$it", "{}") }
        write(".clarity/other.json", "{}")
        val hashes = (await { bridge.hashAllFiles(vault, it) }.value as ReadableMap).toHashMap()
        val hex = MessageDigest.getInstance("SHA-256").digest("hello".toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(setOf("ideas/a.md", ".clarity/other.json"), hashes.keys)
        assertEquals("sha256:$hex", hashes["ideas/a.md"])
    }
}
