package de.mireria.iptvplayer.data.repository

import android.content.Context
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Persists the fingerprint of the detected intro per series, so that it survives an app
 * restart.
 *
 * Each record holds the episode key of the episode the fingerprint came from, followed by the
 * packed fingerprint data.
 */
class IntroFingerprintStore(private val context: Context) {

    /** What came off disk: the donor's episode key plus the packed fingerprint data. */
    class Stored(val episodeKey: String, val data: ByteArray)

    /**
     * Returns null for a blank id, a missing file, an out-of-range length or any read failure.
     */
    suspend fun load(seriesId: String): Stored? = withContext(Dispatchers.IO) {
        if (seriesId.isBlank()) return@withContext null
        val file = fileFor(seriesId)
        if (!file.exists()) return@withContext null
        runCatching {
            // Reads the same layout save writes: UTF episode key, int length, then that many
            // bytes.
            DataInputStream(file.inputStream().buffered()).use { input ->
                val key = input.readUTF()
                val length = input.readInt()
                // A corrupt or foreign file must not be able to force a huge allocation
                if (length <= 0 || length > MAX_BYTES) return@use null
                // A file shorter than its stated length makes readFully throw, which runCatching
                // turns into null.
                val data = ByteArray(length).also(input::readFully)
                Stored(key, data)
            }
        }.getOrNull()
    }

    suspend fun save(seriesId: String, episodeKey: String, data: ByteArray): Unit =
        withContext(Dispatchers.IO) {
            // Empty or oversized data is dropped without a write, and write errors are swallowed.
            if (seriesId.isBlank() || data.isEmpty() || data.size > MAX_BYTES) return@withContext
            val file = fileFor(seriesId)
            runCatching {
                file.parentFile?.mkdirs()
                DataOutputStream(file.outputStream().buffered()).use { output ->
                    output.writeUTF(episodeKey)
                    output.writeInt(data.size)
                    output.write(data)
                }
            }
        }

    private fun fileFor(seriesId: String): File {
        // Keeps only letters and digits, capped at 64 characters, e.g. "S01: Foo" becomes
        // "S01Foo"; the fallback name is used when nothing survives.
        val safe = seriesId.filter(Char::isLetterOrDigit).take(64).ifEmpty { "unbenannt" }
        return File(File(context.filesDir, DIRECTORY), "$safe.fp")
    }

    private companion object {
        const val DIRECTORY = "intro_fp"

        // Upper bound on a stored fingerprint; larger data is refused, not trimmed
        const val MAX_BYTES = 32 * 1024
    }
}
