package com.zenrozo

import android.net.Uri
import android.util.Base64
import androidx.documentfile.provider.DocumentFile
import com.zenrozo.uniffi.R2ConfigFfi
import com.zenrozo.uniffi.checkForChanges
import com.zenrozo.uniffi.isUnlocked
import com.zenrozo.uniffi.lock
import com.zenrozo.uniffi.saveSyncConfig
import com.zenrozo.uniffi.syncNow
import com.zenrozo.uniffi.unlock
import com.zenrozo.uniffi.unlockWithKey
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds no mutable state of its own. Every result or error goes back to JavaScript through the
 * Promise argument, and the slow calls settle it from an IO coroutine.
 */
class ClarityModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    companion object {
        /**
         * Slash-separated paths relative to the vault root, matched exactly. Only hashAllFiles and
         * hashSaf leave them out; listFiles still reports them.
         */
        private val SCAN_SKIP = setOf(
            ".clarity/sync-state.json",
            ".clarity/device-id",
            ".clarity/sync.key",
            ".clarity/session-queue.json",
        )
    }

    override fun getName(): String {
        // JavaScript finds the module under this name, not under the class name.
        return "ClarityBridge"
    }

    // Turns file:// URIs into plain filesystem paths; anything else is returned unchanged.
    private fun normalizeVaultPath(path: String): String {
        if (path.startsWith("file://")) return Uri.parse(path).path ?: path
        return path
    }

    private fun isSaf(path: String) = path.startsWith("content://")

    // Resolves relPath against the vault folder and requires the result to stay inside it.
    private fun vaultFile(path: String, relPath: String): File {
        // Canonical paths collapse ".." and symlinks before the check. With root /data/v, relPath
        // "../x" becomes /data/x, fails the prefix test and throws.
        val rootPath = File(path, "").canonicalFile.path
        val file = File(path, relPath)
        val targetPath = file.canonicalFile.path
        // The trailing separator stops a sibling such as /data/vault2 from passing as being inside
        // /data/vault. An empty relPath resolves to the root itself and is allowed.
        val prefix = if (rootPath.endsWith(File.separator)) rootPath else rootPath + File.separator
        if (targetPath != rootPath && !targetPath.startsWith(prefix)) {
            throw IllegalArgumentException("path outside vault: $relPath")
        }
        // The check uses the canonical path, but callers get back the File as it was built.
        return file
    }

    /**
     * May be null; callers then reject, skip, or return an empty result.
     */
    private fun safRoot(path: String) =
        DocumentFile.fromTreeUri(reactApplicationContext, Uri.parse(path))

    private fun safFind(path: String, relPath: String): DocumentFile? {
        var node = safRoot(path) ?: return null
        // Each "/"-separated segment is looked up with findFile under the previous node, and the
        // walk returns null at the first missing segment.
        for (part in relPath.split("/")) node = node.findFile(part) ?: return null
        return node
    }

    private fun safEnsureParent(path: String, relPath: String): DocumentFile? {
        var node = safRoot(path) ?: return null
        // dropLast(1) leaves out the file name. For "notes/day/a.md" it finds or creates "notes",
        // then "notes/day", and returns that folder.
        for (part in relPath.split("/").dropLast(1)) {
            node = node.findFile(part) ?: node.createDirectory(part) ?: return null
        }
        return node
    }

    @ReactMethod
    fun unlock(vaultPath: String, passphrase: String, promise: Promise) {
        // SAF URIs are replaced by the app-private vault dir
        val pathForRust = if (isSaf(vaultPath)) {
            // The method resolves with this path, so JavaScript learns which path the native side
            // actually opened.
            File(reactApplicationContext.filesDir, "vault").absolutePath
        } else {
            normalizeVaultPath(vaultPath)
        }
        // A fresh scope is created for each call and not kept, so the work is not cancelled with
        // the module.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // This resolves to the imported uniffi unlock, not this method, because the
                // argument lists differ. The same holds for the other bridge methods that share a
                // name with a uniffi function.
                unlock(pathForRust, passphrase)
                promise.resolve(pathForRust)
            } catch (e: Exception) {
                promise.reject("CLARITY_ERROR", e.message ?: "unlock failed")
            }
        }
    }

    @ReactMethod
    fun lock(promise: Promise) {
        // Runs on the calling bridge thread, not in a coroutine.
        try { lock(); promise.resolve(null) }
        catch (e: Exception) { promise.reject("CLARITY_ERROR", e.message ?: "lock failed") }
    }

    @ReactMethod
    fun isUnlocked(promise: Promise) {
        try { promise.resolve(isUnlocked()) }
        catch (e: Exception) { promise.reject("CLARITY_ERROR", e.message ?: "isUnlocked failed") }
    }

    @ReactMethod
    fun saveSyncConfig(vaultPath: String, r2Map: ReadableMap, promise: Promise) {
        // Each of the four fields must be non-null. A missing one rejects with a message naming
        // it, and nothing is saved.
        val bucket = r2Map.getString("bucket") ?: return promise.reject("CLARITY_ERROR", "missing bucket")
        val accountId = r2Map.getString("accountId") ?: return promise.reject("CLARITY_ERROR", "missing accountId")
        val accessKeyId = r2Map.getString("accessKeyId") ?: return promise.reject("CLARITY_ERROR", "missing accessKeyId")
        val secretKey = r2Map.getString("secretKey") ?: return promise.reject("CLARITY_ERROR", "missing secretKey")
        try {
            saveSyncConfig(
                normalizeVaultPath(vaultPath),
                R2ConfigFfi(bucket, accountId, accessKeyId, secretKey),
            )
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("CLARITY_ERROR", e.message ?: "saveSyncConfig failed")
        }
    }

    @ReactMethod
    fun restoreSession(masterKeyHex: String, promise: Promise) {
        // Takes the hex key with no vault path and passes it to unlockWithKey unchanged.
        try { unlockWithKey(masterKeyHex); promise.resolve(null) }
        catch (e: Exception) { promise.reject("CLARITY_ERROR", e.message ?: "restoreSession failed") }
    }

    @ReactMethod
    fun checkForChanges(vaultPath: String, promise: Promise) {
        val path = normalizeVaultPath(vaultPath)
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val changed = checkForChanges(path)
                promise.resolve(changed)
            } catch (e: Exception) {
                // Sync-related failures use CLARITY_SYNC_ERROR so JavaScript can tell them apart
                // from file errors.
                promise.reject("CLARITY_SYNC_ERROR", e.message ?: "checkForChanges failed")
            }
        }
    }

    @ReactMethod
    fun syncNow(vaultPath: String, promise: Promise) {
        val path = normalizeVaultPath(vaultPath)
        // Rejected before any coroutine starts. The sync engine needs a filesystem path, such as
        // the one unlock or migrateVaultFromSaf returns.
        if (path.startsWith("content://")) {
            promise.reject(
                "CLARITY_ERROR",
                "Native sync requires a file-based vault path, not a SAF URI",
            )
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val result = syncNow(path)
                // The result becomes a flat map, for example {uploaded: 2, downloaded: 0,
                // deletedLocal: 0, deletedRemote: 1, conflicts: ["a.md"]}.
                val map = Arguments.createMap()
                map.putInt("uploaded", result.uploaded.toInt())
                map.putInt("downloaded", result.downloaded.toInt())
                map.putInt("deletedLocal", result.deletedLocal.toInt())
                map.putInt("deletedRemote", result.deletedRemote.toInt())
                val conflicts = Arguments.createArray()
                result.conflicts.forEach { conflicts.pushString(it) }
                map.putArray("conflicts", conflicts)
                promise.resolve(map)
            } catch (e: Exception) {
                promise.reject("CLARITY_SYNC_ERROR", e.message ?: "sync failed")
            }
        }
    }

    @ReactMethod
    fun readFile(vaultPath: String, relPath: String, promise: Promise) {
        val path = normalizeVaultPath(vaultPath)
        try {
            val bytes = if (!isSaf(path)) {
                val file = vaultFile(path, relPath)
                // A missing file gets its own CLARITY_FILE_NOT_FOUND code. A relPath that escapes
                // the vault throws in vaultFile and is reported as CLARITY_ERROR.
                if (!file.exists()) return promise.reject("CLARITY_FILE_NOT_FOUND", "not found: $relPath")
                file.readBytes()
            } else {
                val doc = safFind(path, relPath) ?: return promise.reject("CLARITY_FILE_NOT_FOUND", "not found: $relPath")
                val stream = reactApplicationContext.contentResolver.openInputStream(doc.uri)
                    ?: return promise.reject("CLARITY_ERROR", "cannot open: $relPath")
                // use closes the stream even if reading throws.
                stream.use { it.readBytes() }
            }
            // NO_WRAP yields a single line with no embedded newlines.
            promise.resolve(Base64.encodeToString(bytes, Base64.NO_WRAP))
        } catch (e: Exception) { promise.reject("CLARITY_ERROR", e.message ?: "readFile failed") }
    }

    @ReactMethod
    fun writeFile(vaultPath: String, relPath: String, base64Data: String, promise: Promise) {
        val path = normalizeVaultPath(vaultPath)
        try {
            // DEFAULT decoding accepts line breaks in the input. Malformed Base64 throws and
            // becomes a rejection.
            val bytes = Base64.decode(base64Data, Base64.DEFAULT)
            if (!isSaf(path)) {
                val file = vaultFile(path, relPath)
                // mkdirs failures are not checked here; they show up as an exception from
                // writeBytes, which replaces any existing contents.
                file.parentFile?.mkdirs()
                file.writeBytes(bytes)
            } else {
                val parent = safEnsureParent(path, relPath)
                    ?: return promise.reject("CLARITY_ERROR", "cannot create dirs for: $relPath")
                // For "notes/a.md" this yields "a.md"; the folders were already handled by
                // safEnsureParent.
                val fileName = relPath.substringAfterLast('/')
                // An existing document is reused; otherwise one is created with a generic binary
                // MIME type.
                val docUri: Uri = parent.findFile(fileName)?.uri
                    ?: parent.createFile("application/octet-stream", fileName)?.uri
                    ?: return promise.reject("CLARITY_ERROR", "cannot create: $relPath")
                // Mode "wt" truncates, so shorter new content leaves no old bytes at the end.
                val stream = reactApplicationContext.contentResolver.openOutputStream(docUri, "wt")
                    ?: return promise.reject("CLARITY_ERROR", "cannot write: $relPath")
                stream.use { it.write(bytes) }
            }
            promise.resolve(null)
        } catch (e: Exception) { promise.reject("CLARITY_ERROR", e.message ?: "writeFile failed") }
    }

    @ReactMethod
    fun deleteFile(vaultPath: String, relPath: String, promise: Promise) {
        val path = normalizeVaultPath(vaultPath)
        try {
            // A missing SAF file is a no-op, and File.delete returns false instead of throwing.
            // Either way the promise resolves.
            if (isSaf(path)) safFind(path, relPath)?.delete()
            else vaultFile(path, relPath).delete()
            promise.resolve(null)
        } catch (e: Exception) { promise.reject("CLARITY_ERROR", e.message ?: "deleteFile failed") }
    }

    @ReactMethod
    fun listFiles(vaultPath: String, promise: Promise) {
        val path = normalizeVaultPath(vaultPath)
        try {
            val result = Arguments.createArray()
            if (isSaf(path)) {
                // A null SAF root or a missing directory gives an empty array, not an error.
                safRoot(path)?.let { walkSaf(it, "", result) }
            } else {
                val root = File(path)
                if (root.exists() && root.isDirectory) {
                    // Only regular files are listed, as relative paths with "/" separators, the
                    // same form walkSaf builds.
                    root.walkTopDown()
                        .filter { it.isFile }
                        .forEach { result.pushString(it.relativeTo(root).path.replace('\\', '/')) }
                }
            }
            promise.resolve(result)
        } catch (e: Exception) { promise.reject("CLARITY_ERROR", e.message ?: "listFiles failed") }
    }

    /**
     * Depth-first walk that builds keys as prefix/name. Children with a null name are skipped
     * along with everything under them.
     */
    private fun walkSaf(dir: DocumentFile, prefix: String, result: WritableArray) {
        dir.listFiles().forEach { child ->
            val name = child.name ?: return@forEach
            val key = if (prefix.isEmpty()) name else "$prefix/$name"
            if (child.isDirectory) walkSaf(child, key, result)
            else result.pushString(key)
        }
    }

    @ReactMethod
    fun ensureVaultFolders(vaultPath: String, promise: Promise) {
        val path = normalizeVaultPath(vaultPath)
        try {
            // Nine top-level folders, including .clarity, where sync state files live.
            listOf("feed", "insights", "ideas", "connections", "sparks",
                   "reference", "archive", "daily-logs", ".clarity")
                .forEach {
                    // Plain paths ignore the mkdirs result, but in the SAF branch a failed folder
                    // stops the loop and rejects.
                    if (!isSaf(path)) File(path, it).mkdirs()
                    // The trailing "/" leaves an empty file name, so only the folder is made.
                    else safEnsureParent(path, "$it/")
                        ?: return promise.reject("CLARITY_ERROR", "cannot create dirs for: $it")
                }
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("CLARITY_ERROR", e.message ?: "ensureVaultFolders failed")
        }
    }

    @ReactMethod
    fun deleteVault(vaultPath: String, promise: Promise) {
        val path = normalizeVaultPath(vaultPath)
        try {
            if (isSaf(path)) {
                // The SAF branch empties the granted tree but keeps its root, while the File
                // branch removes the root directory too.
                safRoot(path)?.let { deleteSafRecursive(it) }
            } else {
                // deleteRecursively reports partial failure only through its return value, which
                // is ignored, so the promise still resolves.
                File(path).deleteRecursively()
            }
            promise.resolve(null)
        } catch (e: Exception) { promise.reject("CLARITY_ERROR", e.message ?: "delete failed") }
    }

    /**
     * Recursion runs before child.delete(), so each folder's contents go first.
     */
    private fun deleteSafRecursive(node: DocumentFile) {
        node.listFiles().forEach { child ->
            if (child.isDirectory) deleteSafRecursive(child)
            child.delete()
        }
    }

    @ReactMethod
    fun migrateVaultFromSaf(safUri: String, promise: Promise) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // This is the same directory unlock uses for SAF vaults, so the returned path can
                // be passed to unlock and syncNow.
                val destDir = File(reactApplicationContext.filesDir, "vault")
                destDir.mkdirs()
                val src = DocumentFile.fromTreeUri(reactApplicationContext, Uri.parse(safUri))
                    ?: return@launch promise.reject("CLARITY_ERROR", "cannot open SAF URI")
                // Same-named files are overwritten, but files already in destDir and not in the
                // source stay. An exception stops the copy part way and rejects.
                copySafToFile(src, destDir)
                promise.resolve(destDir.absolutePath)
            } catch (e: Exception) {
                promise.reject("CLARITY_ERROR", e.message ?: "migration failed")
            }
        }
    }

    private fun copySafToFile(src: DocumentFile, destDir: File) {
        src.listFiles().forEach { child ->
            val name = child.name ?: return@forEach
            if (child.isDirectory) {
                val sub = File(destDir, name).also { it.mkdirs() }
                copySafToFile(child, sub)
            } else {
                // A null stream skips that file silently.
                reactApplicationContext.contentResolver.openInputStream(child.uri)?.use { inp ->
                    File(destDir, name).outputStream().use { out -> inp.copyTo(out) }
                }
            }
        }
    }

    // ── Sync scan helpers ─────────────────────────────────────────────────────

    // Scan vault files and return SHA-256 hashes in "sha256:<hex>" format.
    @ReactMethod
    fun hashAllFiles(vaultPath: String, promise: Promise) {
        val path = normalizeVaultPath(vaultPath)
        // Runs on IO because every file is read fully into memory to hash it.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val result = Arguments.createMap()
                if (isSaf(path)) {
                    safRoot(path)?.let { hashSaf(it, "", result) }
                } else {
                    val root = File(path)
                    if (root.exists() && root.isDirectory) {
                        root.walkTopDown()
                            .filter { it.isFile }
                            .forEach { file ->
                                val rp = file.relativeTo(root).path.replace('\\', '/')
                                // Skipped before reading, so sync bookkeeping files never appear
                                // in the hash map.
                                if (rp in SCAN_SKIP) return@forEach
                                val hex = sha256Hex(file.readBytes())
                                // Keys are relative paths, values look like "sha256:" followed by
                                // 64 hex digits.
                                result.putString(rp, "sha256:$hex")
                            }
                    }
                }
                promise.resolve(result)
            } catch (e: Exception) {
                promise.reject("CLARITY_ERROR", e.message ?: "hashAllFiles failed")
            }
        }
    }

    private fun hashSaf(dir: DocumentFile, prefix: String, result: WritableMap) {
        dir.listFiles().forEach { child ->
            val name = child.name ?: return@forEach
            val rp = if (prefix.isEmpty()) name else "$prefix/$name"
            if (child.isDirectory) {
                hashSaf(child, rp, result)
            } else {
                // Uses the same exact-match skip set as the File branch.
                if (rp in SCAN_SKIP) return@forEach
                try {
                    val bytes = reactApplicationContext.contentResolver
                        .openInputStream(child.uri)?.use { it.readBytes() } ?: return@forEach
                    result.putString(rp, "sha256:${sha256Hex(bytes)}")
                } catch (_: Exception) { /* skip unreadable */ }
            }
        }
    }

    /**
     * Formatting a Byte with %02x gives two lowercase digits per byte: 0x0f gives "0f" and -1
     * gives "ff", so 32 bytes give 64 characters.
     */
    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
